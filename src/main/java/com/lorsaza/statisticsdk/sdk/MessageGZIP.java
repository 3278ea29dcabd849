/*
 * Encodes the text in the named charset and gzips those bytes into an in-memory buffer, returning
 * the compressed array; an unknown charset name throws from getBytes before any stream is made.
 */
package com.lorsaza.statisticsdk.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPOutputStream;

/**
 * Gzip of the upload payload.
 */
public class MessageGZIP {

    public static byte[] compressToByte(String text, String charset) throws UnsupportedEncodingException {
        byte[] data = text.getBytes(charset);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            gzip.write(data);
            // close writes the gzip trailer, so it has to come before toByteArray.
            gzip.close();
        } catch (IOException e) {
            // writing to memory does not fail
        }
        return out.toByteArray();
    }
}
