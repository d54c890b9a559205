/*
 * Stand-in for the native DRM library "ma_api" that SAFER loads with System.loadLibrary.
 * No DRM is rebuilt: DecodeData Base64-decodes the meta string into the destination file and
 * returns 0, or a non-zero code on bad input (1), a file error (2) or no memory (3).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static int b64_value(int c)
{
    if (c >= 'A' && c <= 'Z') return c - 'A';
    if (c >= 'a' && c <= 'z') return c - 'a' + 26;
    if (c >= '0' && c <= '9') return c - '0' + 52;
    if (c == '+' || c == '-') return 62;
    if (c == '/' || c == '_') return 63;
    return -1;
}

/* Decodes src (white space skipped, '=' padding optional) into out; returns the length or -1. */
static long b64_decode(const char *src, unsigned char *out)
{
    long n = 0;
    unsigned int acc = 0;
    int bits = 0, pad = 0;
    for (; *src; src++) {
        int c = (unsigned char) *src;
        if (c == ' ' || c == '\n' || c == '\r' || c == '\t') continue;
        if (c == '=') { pad++; continue; }
        if (pad) return -1;
        int v = b64_value(c);
        if (v < 0) return -1;
        acc = (acc << 6) | (unsigned int) v;
        bits += 6;
        if (bits >= 8) {
            bits -= 8;
            out[n++] = (unsigned char) ((acc >> bits) & 0xFF);
        }
    }
    if (pad > 2 || bits >= 6) return -1;
    return n;
}

JNIEXPORT jint JNICALL Java_com_talsara_safer_SAFER_DecodeData(JNIEnv *env, jobject self, jstring jsrc, jstring jdest)
{
    if (jsrc == NULL || jdest == NULL) return 1;
    const char *src = (*env)->GetStringUTFChars(env, jsrc, NULL);
    const char *dest = (*env)->GetStringUTFChars(env, jdest, NULL);
    int rc = 0;
    unsigned char *buf = malloc(strlen(src) * 3 / 4 + 3);
    if (buf == NULL) {
        rc = 3;
    } else {
        long len = b64_decode(src, buf);
        if (len <= 0) {
            rc = 1;
        } else {
            FILE *fp = fopen(dest, "wb");
            if (fp == NULL || fwrite(buf, 1, (size_t) len, fp) != (size_t) len) rc = 2;
            if (fp != NULL && fclose(fp) != 0) rc = 2;
        }
        free(buf);
    }
    (*env)->ReleaseStringUTFChars(env, jsrc, src);
    (*env)->ReleaseStringUTFChars(env, jdest, dest);
    return rc;
}
