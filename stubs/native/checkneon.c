/*
 * Stand-in for the maker's libcheckneon.so (can't be had here): the native of
 * com.telverel.receiverutil.CheckNeonJniWrapper. IsNeonSupport asks the kernel's hardware
 * capabilities: 1 where the CPU has NEON (Advanced SIMD), 0 elsewhere.
 */
#include <jni.h>
#include <sys/auxv.h>
#if defined(__aarch64__) || defined(__arm__)
#include <asm/hwcap.h>
#endif

JNIEXPORT jint JNICALL Java_com_telverel_receiverutil_CheckNeonJniWrapper_IsNeonSupport(JNIEnv *env, jclass c)
{
#if defined(__aarch64__)
    return (getauxval(AT_HWCAP) & HWCAP_ASIMD) ? 1 : 0;
#elif defined(__arm__)
    return (getauxval(AT_HWCAP) & HWCAP_NEON) ? 1 : 0;
#else
    return 0;
#endif
}
