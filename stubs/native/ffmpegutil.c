/*
 * Stand-in for the maker's libffmpegutil.so and libffmpegutil-neon.so (its codec library can't be
 * had here): the natives of com.telverel.util.FFMpegUtilJniWrapper, handing on to Debian's
 * libavcodec and libswscale. The same source builds both names.
 *
 * DecodeH264 and DecodeJpeg decode the bytes given (H.264 Annex B stream, or one JPEG) and scale
 * the newest decoded picture to Width x Height. The output format follows from outBmpSize:
 * 2 bytes a pixel is RGB565 (little-endian), 4 is RGBA. They return the bytes written, 0 when the
 * stream held no complete picture yet, or a negative number: -1 bad arguments or too small a
 * buffer, -2 data the decoder cannot read.
 * The H.264 decoder is kept between calls, so a stream may come in pieces.
 */
#include <jni.h>
#include <libavcodec/avcodec.h>
#include <libswscale/swscale.h>

static AVCodecContext *g_h264 = NULL;
static AVCodecParserContext *g_parser = NULL;

static int to_bitmap(AVFrame *f, int w, int h, unsigned char *out, int outSize)
{
    int bpp = (w > 0 && h > 0) ? outSize / (w * h) : 0;
    enum AVPixelFormat pf = bpp == 2 ? AV_PIX_FMT_RGB565LE : bpp >= 4 ? AV_PIX_FMT_RGBA : AV_PIX_FMT_NONE;
    struct SwsContext *sws;
    uint8_t *dst[4] = { out, NULL, NULL, NULL };
    int stride[4] = { w * (bpp == 2 ? 2 : 4), 0, 0, 0 };
    if (pf == AV_PIX_FMT_NONE) return -1;
    sws = sws_getContext(f->width, f->height, f->format, w, h, pf, SWS_BILINEAR, NULL, NULL, NULL);
    if (!sws) return -2;
    sws_scale(sws, (const uint8_t *const *)f->data, f->linesize, 0, f->height, dst, stride);
    sws_freeContext(sws);
    return w * h * (bpp == 2 ? 2 : 4);
}

/* Sends one packet and keeps the newest picture the decoder gives back in *last. */
static int decode_packet(AVCodecContext *ctx, AVPacket *pkt, AVFrame *f, AVFrame *last)
{
    int rc = avcodec_send_packet(ctx, pkt), got = 0;
    if (rc < 0 && rc != AVERROR(EAGAIN)) return -2;
    while (avcodec_receive_frame(ctx, f) == 0) {
        av_frame_unref(last);
        av_frame_move_ref(last, f);
        got = 1;
    }
    return got;
}

static jint decode(JNIEnv *env, jobject buf, jint size, jint w, jint h, jbyteArray outBmp, jint outSize, int h264)
{
    uint8_t *data = (*env)->GetDirectBufferAddress(env, buf);
    AVCodecContext *ctx = h264 ? g_h264 : NULL;
    AVFrame *f, *last;
    AVPacket *pkt;
    jint ret = 0;
    if (!data || size <= 0 || size > (*env)->GetDirectBufferCapacity(env, buf) || w <= 0 || h <= 0
            || outSize < w * h * 2 || (*env)->GetArrayLength(env, outBmp) < outSize)
        return -1;
    if (!ctx) {
        ctx = avcodec_alloc_context3(avcodec_find_decoder(h264 ? AV_CODEC_ID_H264 : AV_CODEC_ID_MJPEG));
        if (!ctx) return -2;
        ctx->thread_count = 1;
        if (avcodec_open2(ctx, ctx->codec, NULL) < 0) return -2;
        if (h264) {
            g_h264 = ctx;
            g_parser = av_parser_init(AV_CODEC_ID_H264);
        }
    }
    f = av_frame_alloc();
    last = av_frame_alloc();
    pkt = av_packet_alloc();
    if (h264) {
        while (size > 0 && ret >= 0) {
            int used = av_parser_parse2(g_parser, ctx, &pkt->data, &pkt->size, data, size,
                                        AV_NOPTS_VALUE, AV_NOPTS_VALUE, 0);
            data += used;
            size -= used;
            if (pkt->size > 0) ret = decode_packet(ctx, pkt, f, last);
        }
        /* A picture whose end the parser still holds is complete once the buffer is used up. */
        if (ret >= 0 && g_parser->parser && av_parser_parse2(g_parser, ctx, &pkt->data, &pkt->size, NULL, 0,
                                                             AV_NOPTS_VALUE, AV_NOPTS_VALUE, 0) >= 0 && pkt->size > 0)
            ret = decode_packet(ctx, pkt, f, last);
        if (ret >= 0 && !last->data[0]) {
            /* Drain what the decoder holds back, then make it ready for more of the stream. */
            ret = decode_packet(ctx, NULL, f, last) > 0 ? 1 : 0;
            avcodec_flush_buffers(ctx);
        }
    } else {
        pkt->data = data;
        pkt->size = size;
        ret = decode_packet(ctx, pkt, f, last);
        if (ret == 0) ret = decode_packet(ctx, NULL, f, last);
    }
    if (ret > 0 && last->data[0]) {
        jbyte *out = (*env)->GetByteArrayElements(env, outBmp, NULL);
        ret = to_bitmap(last, w, h, (unsigned char *)out, outSize);
        (*env)->ReleaseByteArrayElements(env, outBmp, out, ret > 0 ? 0 : JNI_ABORT);
    }
    if (!h264) avcodec_free_context(&ctx);
    av_packet_free(&pkt);
    av_frame_free(&f);
    av_frame_free(&last);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_telverel_util_FFMpegUtilJniWrapper_DecodeH264(JNIEnv *env, jclass c, jobject buf,
        jint size, jint w, jint h, jbyteArray outBmp, jint outSize)
{
    return decode(env, buf, size, w, h, outBmp, outSize, 1);
}

JNIEXPORT jint JNICALL Java_com_telverel_util_FFMpegUtilJniWrapper_DecodeJpeg(JNIEnv *env, jclass c, jobject buf,
        jint size, jint w, jint h, jbyteArray outBmp, jint outSize)
{
    return decode(env, buf, size, w, h, outBmp, outSize, 0);
}
