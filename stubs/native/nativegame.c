/* Stand-in for the game's native engine: the JNI functions behind the Kotlin layer's external
 * funs. Each one writes a line, its name and its arguments, through android.util.Log under the
 * tag NativeGame, so that tests and the start example read what the engine got. */
#include <jni.h>

/* Log.i("NativeGame", String.format(format, first, second)) */
static void logLine(JNIEnv *env, const char *format, jobject first, jobject second)
{
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    jmethodID formatMethod = (*env)->GetStaticMethodID(env, stringClass, "format",
        "(Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/String;");
    jobjectArray args = (*env)->NewObjectArray(env, 2, (*env)->FindClass(env, "java/lang/Object"), NULL);
    (*env)->SetObjectArrayElement(env, args, 0, first);
    (*env)->SetObjectArrayElement(env, args, 1, second);
    jobject line = (*env)->CallStaticObjectMethod(env, stringClass, formatMethod, (*env)->NewStringUTF(env, format), args);

    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "NativeGame"), line);
}

static jobject boxLong(JNIEnv *env, jlong value)
{
    jclass longClass = (*env)->FindClass(env, "java/lang/Long");
    jmethodID valueOf = (*env)->GetStaticMethodID(env, longClass, "valueOf", "(J)Ljava/lang/Long;");
    return (*env)->CallStaticObjectMethod(env, longClass, valueOf, value);
}

JNIEXPORT void JNICALL Java_com_quanevo_bfg_placeholder_server_AndroidServerHelper_00024staticFields_onRequestComplete(
    JNIEnv *env, jobject self, jlong callbackAddr, jstring response)
{
    logLine(env, "onRequestComplete(%d, %s)", boxLong(env, callbackAddr), response);
}

JNIEXPORT void JNICALL Java_com_quanevo_bfg_placeholder_server_AndroidServerHelper_00024staticFields_onRequestError(
    JNIEnv *env, jobject self, jlong callbackAddr, jstring localizedMessage)
{
    logLine(env, "onRequestError(%d, %s)", boxLong(env, callbackAddr), localizedMessage);
}

JNIEXPORT void JNICALL Java_com_quanevo_dominiclub_Helper_00024staticFields_onInitDCClub(JNIEnv *env, jobject self)
{
    logLine(env, "onInitDCClub()", NULL, NULL);
}

JNIEXPORT void JNICALL Java_com_quanevo_dominiclub_Helper_00024staticFields_onDominiClubInfoUpdatedInternal(JNIEnv *env, jobject self)
{
    logLine(env, "onDominiClubInfoUpdatedInternal()", NULL, NULL);
}

JNIEXPORT void JNICALL Java_com_quanevo_dominiclub_Helper_00024staticFields_addResCallback(JNIEnv *env, jobject self)
{
    logLine(env, "addResCallback()", NULL, NULL);
}

JNIEXPORT void JNICALL Java_com_quanevo_dominiclub_Helper_00024staticFields_subResCallback(JNIEnv *env, jobject self)
{
    logLine(env, "subResCallback()", NULL, NULL);
}

JNIEXPORT void JNICALL Java_com_quanevo_dominiclub_Helper_00024staticFields_sendLocalBallanceCallback(JNIEnv *env, jobject self)
{
    logLine(env, "sendLocalBallanceCallback()", NULL, NULL);
}

JNIEXPORT void JNICALL Java_com_quanevo_dominiclub_Helper_00024staticFields_onEventAnalyticSystem(
    JNIEnv *env, jobject self, jstring eventName, jstring json)
{
    logLine(env, "onEventAnalyticSystem(%s, %s)", eventName, json);
}
