/*
 * Exposes a native byte-range transform, loaded from the ciphertiku library when the class first
 * initialises, through three crypt overloads.
 */
package com.download.ciphertiku;

import android.annotation.SuppressLint;
import android.text.TextUtils;

public class CipherTiku {

	public static final String tag = CipherTiku.class.getSimpleName();

	static {
		System.loadLibrary("ciphertiku");
	}

	/**
	 * 加解密字节数据的指定区间
	 * @param offset 偏移量
	 */
	public static byte[] crypt(byte[] pData, int offset, int length) {
		return ciphertiku_crypt(pData, offset, length);
	}

	/**
	 * 加解密全部字节数据（offset == 0）
	 */
	public static byte[] crypt(byte[] pData) {
		return ciphertiku_crypt(pData, 0, pData.length);
	}

	/**
	 * 加解密文件数据
	 */
	@SuppressLint("NewApi")
	public static String crypt(String data, boolean isEncode) {
		// Null or empty input is returned unchanged, as is the input when any step throws.
		if (!TextUtils.isEmpty(data)) {
			try {
				if (isEncode) {
					byte[] dataTmp = data.getBytes("UTF-8");
					dataTmp = ciphertiku_crypt(dataTmp, 0, dataTmp.length);
					// ISO-8859-1 maps every byte to one character and back, so the transformed
					// bytes survive being held in a String; the decode branch reverses this
					// pairing.
					data = new String(dataTmp, "ISO-8859-1");
				} else {
					byte[] dataTmp = data.getBytes("ISO-8859-1");
					dataTmp = ciphertiku_crypt(dataTmp, 0, dataTmp.length);
					data = new String(dataTmp, "UTF-8");
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return data;
	}

	private native static byte[] ciphertiku_crypt(byte[] pData, int offset, int length);

}
