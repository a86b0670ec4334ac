/*
 * Stand-in for the game engine's native side (cocos2d-x C++, not rebuilt here).
 * It implements the one JNI function the Java side calls, and prints through
 * System.out that the engine was told, so the line shows with the app's output.
 */
#include <jni.h>

JNIEXPORT void JNICALL
Java_org_cocos2dx_cpp_Ads_AdConsent_onAdsConsentCompleted(JNIEnv *env, jclass cls)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, outField);
    jclass printStream = (*env)->GetObjectClass(env, out);
    jmethodID println = (*env)->GetMethodID(env, printStream, "println", "(Ljava/lang/String;)V");
    jstring line = (*env)->NewStringUTF(env, "engine: AdConsent.onAdsConsentCompleted received");
    (*env)->CallVoidMethod(env, out, println, line);
}
