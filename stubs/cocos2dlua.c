/* Stand-in for the game's native side (cocos2d-x and its Lua scripts, not rebuilt): each callback
 * sets the Java system property named after it to the value, so a run or a test reads what the game
 * received. */
#include <jni.h>

static void received(JNIEnv *env, const char *name, jstring value)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID set = (*env)->GetStaticMethodID(env, system, "setProperty",
			"(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
	(*env)->CallStaticObjectMethod(env, system, set, (*env)->NewStringUTF(env, name), value);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lua_Carema_returnHeadPath(JNIEnv *env, jclass cls, jstring value)
{
	received(env, "returnHeadPath", value);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lua_Carema_returnHeadName(JNIEnv *env, jclass cls, jstring value)
{
	received(env, "returnHeadName", value);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_recorder_GaussRecorderActivity_returnAudioPath(JNIEnv *env, jclass cls, jstring value)
{
	received(env, "returnAudioPath", value);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_recorder_GaussRecorderActivity_returnAudioName(JNIEnv *env, jclass cls, jstring value)
{
	received(env, "returnAudioName", value);
}
