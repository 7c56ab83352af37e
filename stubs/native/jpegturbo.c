/*
 * Stand-in for the maker's libjpeg-turbo.so (its JPEG codec library can't be had here): the
 * natives of com.telverel.util.TurboJpegJni and com.telverel.util.TurboJpegDecodeJNIWrapper,
 * handing on to Debian's libturbojpeg.
 *
 * Formats are the Java classes' codes:
 *   TurboJpegJni.PF_*: 0 RGB, 1 BGR, 2 RGBA, 3 BGRA, 4 ARGB, 5 ABGR, 6 RGB565 (little-endian),
 *     7 YUV444P, 8 YUV422P, 9 YUV420P (planar Y, U, V), 15 NV12, 16 NV21.
 *   TurboJpegDecodeJNIWrapper.RGBFMT: 0 RGB565, 1 BGR565, 2 RGBA, 3 BGRA, 4 ARGB, 5 ABGR.
 *   TurboJpegDecodeJNIWrapper.YUVFMT: 0 YV12 (Y, V, U planes, 4:2:0), 1 YV16 (Y, V, U, 4:2:2),
 *     2 NV12, 3 NV21.
 * Choices where the Java side fixes nothing:
 *   - YuvToRgb and RgbToYuv take YUV420P (I420) and RGB.
 *   - Every call returns the bytes written, or a negative number: -1 bad arguments or too small a
 *     buffer, -2 data libturbojpeg cannot read (not a JPEG), -3 no handle (TurboJpegInit not called).
 *   - TurboJpegJPGToYUV decodes into a buffer the library keeps (returning its size);
 *     TurboJpegYUVToRGB writes that image, converted to an RGBFMT format, into the array it is given.
 *   - TurboJpegDecode and TurboJpegJPGToYUV scale by libturbojpeg's nearest factor that fits the
 *     size asked for; the sizes returned are those of the decoded image.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <turbojpeg.h>

enum { PF_RGB, PF_BGR, PF_RGBA, PF_BGRA, PF_ARGB, PF_ABGR, PF_RGB565, PF_YUV444P, PF_YUV422P,
       PF_YUV420P, PF_NV12 = 15, PF_NV21 = 16 };

static const int tjpf[] = { TJPF_RGB, TJPF_BGR, TJPF_RGBA, TJPF_BGRA, TJPF_ARGB, TJPF_ABGR };

static int is_yuv(int f) { return f == PF_YUV444P || f == PF_YUV422P || f == PF_YUV420P || f == PF_NV12 || f == PF_NV21; }
static int subsamp(int f) { return f == PF_YUV444P ? TJSAMP_444 : f == PF_YUV422P ? TJSAMP_422 : TJSAMP_420; }

static long frame_size(int f, int w, int h)
{
    if (f >= PF_RGB && f <= PF_ABGR) return (long)w * h * tjPixelSize[tjpf[f]];
    if (f == PF_RGB565) return (long)w * h * 2;
    if (is_yuv(f)) return tjBufSizeYUV2(w, 1, h, subsamp(f));
    return -1;
}

/* Semi-planar (NV12: U first, NV21: V first) to and from planar I420. */
static void i420_to_nv(const unsigned char *src, unsigned char *dst, int w, int h, int vfirst)
{
    int y = w * h, c = ((w + 1) / 2) * ((h + 1) / 2), i;
    memcpy(dst, src, y);
    for (i = 0; i < c; i++) {
        dst[y + 2 * i + vfirst] = src[y + i];
        dst[y + 2 * i + !vfirst] = src[y + c + i];
    }
}

static void nv_to_i420(const unsigned char *src, unsigned char *dst, int w, int h, int vfirst)
{
    int y = w * h, c = ((w + 1) / 2) * ((h + 1) / 2), i;
    memcpy(dst, src, y);
    for (i = 0; i < c; i++) {
        dst[y + i] = src[y + 2 * i + vfirst];
        dst[y + c + i] = src[y + 2 * i + !vfirst];
    }
}

static void rgb_to_565(const unsigned char *rgb, unsigned char *out, long pixels, int bgr)
{
    long i;
    for (i = 0; i < pixels; i++, rgb += 3) {
        int r = bgr ? rgb[2] : rgb[0], b = bgr ? rgb[0] : rgb[2];
        unsigned v = ((r >> 3) << 11) | ((rgb[1] >> 2) << 5) | (b >> 3);
        out[2 * i] = v & 0xff;
        out[2 * i + 1] = v >> 8;
    }
}

static void rgb565_to_rgb(const unsigned char *in, unsigned char *rgb, long pixels)
{
    long i;
    for (i = 0; i < pixels; i++, rgb += 3) {
        unsigned v = in[2 * i] | (in[2 * i + 1] << 8);
        rgb[0] = ((v >> 11) & 0x1f) * 255 / 31;
        rgb[1] = ((v >> 5) & 0x3f) * 255 / 63;
        rgb[2] = (v & 0x1f) * 255 / 31;
    }
}

/* Decodes a JPEG into any PF_* format at its own size; returns the bytes written or < 0. */
static int decode_any(const unsigned char *jpg, long size, unsigned char *out, long outSize, int fmt,
                      int *pw, int *ph)
{
    tjhandle h = tjInitDecompress();
    int w, ht, ss, cs, ret = -2;
    long need;
    unsigned char *rgb = NULL;
    if (!h) return -2;
    if (tjDecompressHeader3(h, jpg, size, &w, &ht, &ss, &cs) != 0) goto done;
    need = frame_size(fmt, w, ht);
    ret = -1;
    if (need < 0 || need > outSize) goto done;
    ret = -2;
    if (fmt <= PF_ABGR) {
        if (tjDecompress2(h, jpg, size, out, w, 0, ht, tjpf[fmt], 0) != 0) goto done;
    } else {
        rgb = malloc((long)w * ht * 3);
        if (!rgb || tjDecompress2(h, jpg, size, rgb, w, 0, ht, TJPF_RGB, 0) != 0) goto done;
        if (fmt == PF_RGB565) {
            rgb_to_565(rgb, out, (long)w * ht, 0);
        } else {
            tjhandle e = tjInitCompress();
            int rc = e ? tjEncodeYUV3(e, rgb, w, 0, ht, TJPF_RGB, out, 1, subsamp(fmt), 0) : -1;
            if (e) tjDestroy(e);
            if (rc != 0) goto done;
            if (fmt == PF_NV12 || fmt == PF_NV21) {
                unsigned char *tmp = malloc(need);
                memcpy(tmp, out, need);
                i420_to_nv(tmp, out, w, ht, fmt == PF_NV21);
                free(tmp);
            }
        }
    }
    ret = (int)need;
    if (pw) *pw = w;
    if (ph) *ph = ht;
done:
    free(rgb);
    tjDestroy(h);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_telverel_util_TurboJpegJni_EncodeJpeg(JNIEnv *env, jclass c, jint w, jint h,
        jint fmt, jbyteArray inBuf, jint inSize, jbyteArray outBuf, jint outSize)
{
    long need = frame_size(fmt, w, h);
    unsigned char *src, *dst = NULL, *tmp = NULL;
    unsigned long jpegSize = 0;
    tjhandle e;
    int rc;
    if (w <= 0 || h <= 0 || need < 0 || inSize < need || (*env)->GetArrayLength(env, inBuf) < inSize
            || (*env)->GetArrayLength(env, outBuf) < outSize)
        return -1;
    src = (unsigned char *)(*env)->GetByteArrayElements(env, inBuf, NULL);
    e = tjInitCompress();
    if (fmt <= PF_ABGR) {
        rc = tjCompress2(e, src, w, 0, h, tjpf[fmt], &dst, &jpegSize, TJSAMP_420, 90, 0);
    } else if (fmt == PF_RGB565) {
        tmp = malloc((long)w * h * 3);
        rgb565_to_rgb(src, tmp, (long)w * h);
        rc = tjCompress2(e, tmp, w, 0, h, TJPF_RGB, &dst, &jpegSize, TJSAMP_420, 90, 0);
    } else {
        const unsigned char *yuv = src;
        if (fmt == PF_NV12 || fmt == PF_NV21) {
            tmp = malloc(need);
            nv_to_i420(src, tmp, w, h, fmt == PF_NV21);
            yuv = tmp;
        }
        rc = tjCompressFromYUV(e, yuv, w, 1, h, subsamp(fmt), &dst, &jpegSize, 90, 0);
    }
    (*env)->ReleaseByteArrayElements(env, inBuf, (jbyte *)src, JNI_ABORT);
    free(tmp);
    tjDestroy(e);
    if (rc != 0) {
        tjFree(dst);
        return -2;
    }
    if ((long)jpegSize > outSize) {
        tjFree(dst);
        return -1;
    }
    (*env)->SetByteArrayRegion(env, outBuf, 0, jpegSize, (jbyte *)dst);
    tjFree(dst);
    return (jint)jpegSize;
}

JNIEXPORT jint JNICALL Java_com_telverel_util_TurboJpegJni_DecodeJpeg(JNIEnv *env, jclass c, jbyteArray inJpg,
        jint inSize, jbyteArray outBuf, jint outSize, jint fmt)
{
    jbyte *jpg, *out;
    int ret;
    if (inSize <= 0 || (*env)->GetArrayLength(env, inJpg) < inSize || (*env)->GetArrayLength(env, outBuf) < outSize)
        return -1;
    jpg = (*env)->GetByteArrayElements(env, inJpg, NULL);
    out = (*env)->GetByteArrayElements(env, outBuf, NULL);
    ret = decode_any((unsigned char *)jpg, inSize, (unsigned char *)out, outSize, fmt, NULL, NULL);
    (*env)->ReleaseByteArrayElements(env, inJpg, jpg, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, outBuf, out, ret > 0 ? 0 : JNI_ABORT);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_telverel_util_TurboJpegJni_YuvToRgb(JNIEnv *env, jclass c, jint w, jint h,
        jbyteArray yuvBuf, jint yuvSize, jbyteArray outBuf, jint outSize)
{
    long need = (long)w * h * 3;
    jbyte *yuv, *out;
    tjhandle d;
    int rc;
    if (w <= 0 || h <= 0 || yuvSize < tjBufSizeYUV2(w, 1, h, TJSAMP_420) || outSize < need
            || (*env)->GetArrayLength(env, yuvBuf) < yuvSize || (*env)->GetArrayLength(env, outBuf) < outSize)
        return -1;
    yuv = (*env)->GetByteArrayElements(env, yuvBuf, NULL);
    out = (*env)->GetByteArrayElements(env, outBuf, NULL);
    d = tjInitDecompress();
    rc = tjDecodeYUV(d, (unsigned char *)yuv, 1, TJSAMP_420, (unsigned char *)out, w, 0, h, TJPF_RGB, 0);
    tjDestroy(d);
    (*env)->ReleaseByteArrayElements(env, yuvBuf, yuv, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, outBuf, out, rc == 0 ? 0 : JNI_ABORT);
    return rc == 0 ? (jint)need : -2;
}

JNIEXPORT jint JNICALL Java_com_telverel_util_TurboJpegJni_RgbToYuv(JNIEnv *env, jclass c, jint w, jint h,
        jbyteArray inBuf, jint inSize, jbyteArray outBuf, jint outSize)
{
    long need = (w > 0 && h > 0) ? (long)tjBufSizeYUV2(w, 1, h, TJSAMP_420) : -1;
    jbyte *in, *out;
    tjhandle e;
    int rc;
    if (need < 0 || inSize < (long)w * h * 3 || outSize < need
            || (*env)->GetArrayLength(env, inBuf) < inSize || (*env)->GetArrayLength(env, outBuf) < outSize)
        return -1;
    in = (*env)->GetByteArrayElements(env, inBuf, NULL);
    out = (*env)->GetByteArrayElements(env, outBuf, NULL);
    e = tjInitCompress();
    rc = tjEncodeYUV3(e, (unsigned char *)in, w, 0, h, TJPF_RGB, (unsigned char *)out, 1, TJSAMP_420, 0);
    tjDestroy(e);
    (*env)->ReleaseByteArrayElements(env, inBuf, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, outBuf, out, rc == 0 ? 0 : JNI_ABORT);
    return rc == 0 ? (jint)need : -2;
}

/* TurboJpegDecodeJNIWrapper: one decompressor and the last YUV image, kept between calls. */
static tjhandle g_handle = NULL;
static unsigned char *g_yuv = NULL;
static int g_yuvW, g_yuvH, g_yuvFmt;

JNIEXPORT jint JNICALL Java_com_telverel_util_TurboJpegDecodeJNIWrapper_TurboJpegInit(JNIEnv *env, jclass c, jint maxWidth)
{
    if (!g_handle) g_handle = tjInitDecompress();
    return g_handle ? 0 : -3;
}

JNIEXPORT jint JNICALL Java_com_telverel_util_TurboJpegDecodeJNIWrapper_TurboJpegUnInit(JNIEnv *env, jclass c)
{
    if (g_handle) tjDestroy(g_handle);
    g_handle = NULL;
    free(g_yuv);
    g_yuv = NULL;
    return 0;
}

/* Decodes at the libturbojpeg scaling factor nearest to, and not above, the size asked for. */
static int decode_scaled(JNIEnv *env, jobject bufJPEG, int outW, int outH, int pf, unsigned char **out, int *pw, int *ph)
{
    unsigned char *jpg = (*env)->GetDirectBufferAddress(env, bufJPEG);
    long size = (long)(*env)->GetDirectBufferCapacity(env, bufJPEG);
    int w, h, ss, cs, n, i;
    tjscalingfactor *sf = tjGetScalingFactors(&n);
    if (!g_handle) return -3;
    if (!jpg || size <= 0 || outW <= 0 || outH <= 0) return -1;
    if (tjDecompressHeader3(g_handle, jpg, size, &w, &h, &ss, &cs) != 0) return -2;
    *pw = 0;
    for (i = 0; i < n; i++) {
        int sw = TJSCALED(w, sf[i]), sh = TJSCALED(h, sf[i]);
        if (sw <= outW && sh <= outH && sw > *pw) {
            *pw = sw;
            *ph = sh;
        }
    }
    if (*pw == 0) return -1;
    *out = malloc((long)*pw * *ph * tjPixelSize[pf]);
    if (tjDecompress2(g_handle, jpg, size, *out, *pw, 0, *ph, pf, 0) != 0) {
        free(*out);
        return -2;
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_telverel_util_TurboJpegDecodeJNIWrapper_TurboJpegJPGToYUV(JNIEnv *env, jclass c,
        jobject bufJPEG, jint outW, jint outH, jint fmt)
{
    unsigned char *rgb;
    int w, h, rc = decode_scaled(env, bufJPEG, outW, outH, TJPF_RGB, &rgb, &w, &h);
    int ss = fmt == 1 ? TJSAMP_422 : TJSAMP_420;
    long size;
    tjhandle e;
    if (rc != 0) return rc;
    if (fmt < 0 || fmt > 3) {
        free(rgb);
        return -1;
    }
    size = tjBufSizeYUV2(w, 1, h, ss);
    free(g_yuv);
    g_yuv = malloc(size);
    e = tjInitCompress();
    rc = tjEncodeYUV3(e, rgb, w, 0, h, TJPF_RGB, g_yuv, 1, ss, 0);
    tjDestroy(e);
    free(rgb);
    if (rc != 0) return -2;
    {
        long y = (long)w * h, chroma = (size - y) / 2;
        unsigned char *tmp = malloc(size);
        memcpy(tmp, g_yuv, size);
        if (fmt <= 1) { /* YV12, YV16: V plane before U */
            memcpy(g_yuv + y, tmp + y + chroma, chroma);
            memcpy(g_yuv + y + chroma, tmp + y, chroma);
        } else {
            i420_to_nv(tmp, g_yuv, w, h, fmt == 3);
        }
        free(tmp);
    }
    g_yuvW = w;
    g_yuvH = h;
    g_yuvFmt = fmt;
    return (jint)size;
}

JNIEXPORT jint JNICALL Java_com_telverel_util_TurboJpegDecodeJNIWrapper_TurboJpegYUVToRGB(JNIEnv *env, jclass c,
        jbyteArray buf, jint fmt)
{
    long size, y, chroma, pixels;
    unsigned char *i420, *rgb;
    jbyte *out;
    int ss, rc;
    tjhandle d;
    if (!g_yuv) return -3;
    if (fmt < 0 || fmt > 5) return -1;
    pixels = (long)g_yuvW * g_yuvH;
    if ((*env)->GetArrayLength(env, buf) < pixels * (fmt <= 1 ? 2 : 4)) return -1;
    ss = g_yuvFmt == 1 ? TJSAMP_422 : TJSAMP_420;
    size = tjBufSizeYUV2(g_yuvW, 1, g_yuvH, ss);
    y = pixels;
    chroma = (size - y) / 2;
    i420 = malloc(size);
    if (g_yuvFmt <= 1) {
        memcpy(i420, g_yuv, y);
        memcpy(i420 + y, g_yuv + y + chroma, chroma);
        memcpy(i420 + y + chroma, g_yuv + y, chroma);
    } else {
        nv_to_i420(g_yuv, i420, g_yuvW, g_yuvH, g_yuvFmt == 3);
    }
    rgb = malloc(pixels * 4);
    d = tjInitDecompress();
    rc = tjDecodeYUV(d, i420, 1, ss, rgb, g_yuvW, 0, g_yuvH, fmt <= 1 ? TJPF_RGB : tjpf[fmt], 0);
    tjDestroy(d);
    free(i420);
    if (rc != 0) {
        free(rgb);
        return -2;
    }
    out = (*env)->GetByteArrayElements(env, buf, NULL);
    if (fmt <= 1) rgb_to_565(rgb, (unsigned char *)out, pixels, fmt == 1);
    else memcpy(out, rgb, pixels * 4);
    (*env)->ReleaseByteArrayElements(env, buf, out, 0);
    free(rgb);
    return (jint)(pixels * (fmt <= 1 ? 2 : 4));
}

JNIEXPORT jint JNICALL Java_com_telverel_util_TurboJpegDecodeJNIWrapper_TurboJpegDecode(JNIEnv *env, jclass c,
        jobject bufJPEG, jint outW, jint outH, jint fmt, jbyteArray byteOut, jint bufLen)
{
    unsigned char *pixels;
    int w, h, rc, bpp = fmt <= 1 ? 2 : 4;
    long need;
    if (fmt < 0 || fmt > 5 || (*env)->GetArrayLength(env, byteOut) < bufLen) return -1;
    rc = decode_scaled(env, bufJPEG, outW, outH, fmt <= 1 ? TJPF_RGB : tjpf[fmt], &pixels, &w, &h);
    if (rc != 0) return rc;
    need = (long)w * h * bpp;
    if (need > bufLen) {
        free(pixels);
        return -1;
    }
    if (fmt <= 1) {
        unsigned char *tmp = malloc(need);
        rgb_to_565(pixels, tmp, (long)w * h, fmt == 1);
        (*env)->SetByteArrayRegion(env, byteOut, 0, need, (jbyte *)tmp);
        free(tmp);
    } else {
        (*env)->SetByteArrayRegion(env, byteOut, 0, need, (jbyte *)pixels);
    }
    free(pixels);
    return (jint)need;
}
