/*
 * Stand-in for the product's native cipher library "ciphertiku" (not the real cipher): the one
 * JNI function CipherTiku declares, as a symmetric byte transform. Each byte of the range
 * offset..offset+length is XORed with a keystream that depends on its place in the range, so
 * applying it twice gives the input back, as encoding and decoding both call this function.
 */
#include <jni.h>

JNIEXPORT jbyteArray JNICALL
Java_com_download_ciphertiku_CipherTiku_ciphertiku_1crypt(JNIEnv *env, jclass cls, jbyteArray data,
                                                         jint offset, jint length)
{
    jsize size = (*env)->GetArrayLength(env, data);
    if (offset < 0 || length < 0 || offset > size || length > size - offset) {
        return NULL;
    }
    jbyteArray result = (*env)->NewByteArray(env, size);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    unsigned char key = 0x5a;
    for (jint i = 0; i < length; i++) {
        bytes[offset + i] ^= key;
        key = (unsigned char) (key * 31 + 7);
    }
    (*env)->SetByteArrayRegion(env, result, 0, size, bytes);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return result;
}
