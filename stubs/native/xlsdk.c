/*
 * Stand-in for the game's native library "xlsdk" (the game side of JXLSDKMgr and CrashHandler).
 * The real library is the engine's C++ code and is not rebuilt here: every native method only
 * hands its name and arguments on to UnityPlayer.UnitySendMessage("XLSDKGameObject", name, args),
 * arguments joined by '|', so the game's receipt shows where the engine stand-in keeps messages.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static void send(JNIEnv *env, const char *method, const char *message)
{
    jclass player = (*env)->FindClass(env, "com/unity3d/player/UnityPlayer");
    if (player == NULL)
        return;
    jmethodID m = (*env)->GetStaticMethodID(env, player, "UnitySendMessage",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
    if (m == NULL)
        return;
    jstring o = (*env)->NewStringUTF(env, "XLSDKGameObject");
    jstring n = (*env)->NewStringUTF(env, method);
    jstring s = (*env)->NewStringUTF(env, message);
    (*env)->CallStaticVoidMethod(env, player, m, o, n, s);
}

/* Joins up to two strings into the message: the arguments in order, '|' between. */
static void sendArgs(JNIEnv *env, const char *method, jstring a, jstring b)
{
    const char *sa = a ? (*env)->GetStringUTFChars(env, a, NULL) : NULL;
    const char *sb = b ? (*env)->GetStringUTFChars(env, b, NULL) : NULL;
    size_t len = (sa ? strlen(sa) : 0) + (sb ? strlen(sb) : 0) + 2;
    char buf[len];
    snprintf(buf, len, "%s%s%s", sa ? sa : "", sb ? "|" : "", sb ? sb : "");
    send(env, method, buf);
    if (sa) (*env)->ReleaseStringUTFChars(env, a, sa);
    if (sb) (*env)->ReleaseStringUTFChars(env, b, sb);
}

#define MGR(name) JNICALL Java_com_dalrovel_sdk_ibridge_JXLSDKMgr_##name

JNIEXPORT void MGR(CInit)(JNIEnv *env, jclass c, jstring id) { sendArgs(env, "CInit", id, NULL); }
JNIEXPORT void MGR(CNotifyResume)(JNIEnv *env, jclass c) { send(env, "CNotifyResume", ""); }
JNIEXPORT void MGR(CNotifyPause)(JNIEnv *env, jclass c) { send(env, "CNotifyPause", ""); }
JNIEXPORT void MGR(CGetLoginData)(JNIEnv *env, jclass c, jstring id, jstring json) { sendArgs(env, "CGetLoginData", id, json); }
JNIEXPORT void MGR(CAgreeViewOKCB)(JNIEnv *env, jclass c) { send(env, "CAgreeViewOKCB", ""); }
JNIEXPORT void MGR(CAgeViewQuotaCB)(JNIEnv *env, jclass c, jstring k, jstring v) { sendArgs(env, "CAgeViewQuotaCB", k, v); }
JNIEXPORT void MGR(CFloatBallHideCallBack)(JNIEnv *env, jclass c) { send(env, "CFloatBallHideCallBack", ""); }
JNIEXPORT void MGR(CIAPConsumeFail)(JNIEnv *env, jclass c, jstring r) { sendArgs(env, "CIAPConsumeFail", r, NULL); }
JNIEXPORT void MGR(CIAPConsumeSuccess)(JNIEnv *env, jclass c, jstring r) { sendArgs(env, "CIAPConsumeSuccess", r, NULL); }
JNIEXPORT void MGR(CIAPPurchaseFail)(JNIEnv *env, jclass c, jstring r) { sendArgs(env, "CIAPPurchaseFail", r, NULL); }
JNIEXPORT void MGR(CIAPPurchaseSuccess)(JNIEnv *env, jclass c, jstring r, jstring p) { sendArgs(env, "CIAPPurchaseSuccess", r, p); }
JNIEXPORT void MGR(CGetFBInviteData)(JNIEnv *env, jclass c, jstring ids) { sendArgs(env, "CGetFBInviteData", ids, NULL); }
JNIEXPORT void MGR(CGetFBLogined)(JNIEnv *env, jclass c) { send(env, "CGetFBLogined", ""); }
JNIEXPORT void MGR(CGetFBLogout)(JNIEnv *env, jclass c) { send(env, "CGetFBLogout", ""); }
JNIEXPORT void MGR(COtherEvents)(JNIEnv *env, jclass c, jstring e, jstring d) { sendArgs(env, "COtherEvents", e, d); }

JNIEXPORT void MGR(CFirstViewFinish)(JNIEnv *env, jclass c, jstring group, jint cmd)
{
    char num[16];
    snprintf(num, sizeof num, "%d", (int) cmd);
    jstring n = (*env)->NewStringUTF(env, num);
    sendArgs(env, "CFirstViewFinish", group, n);
}

JNIEXPORT void MGR(CNetworkStateCB)(JNIEnv *env, jclass c, jint type, jint rssi)
{
    char buf[32];
    snprintf(buf, sizeof buf, "%d|%d", (int) type, (int) rssi);
    send(env, "CNetworkStateCB", buf);
}

JNIEXPORT void JNICALL Java_com_dalrovel_plugin_CrashHandler_CNativeCrashInit(JNIEnv *env, jclass c, jstring path)
{
    sendArgs(env, "CNativeCrashInit", path, NULL);
}
