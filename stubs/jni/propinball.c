/* Plain stand-in of the game's native library libpropinball: each store callback
 * logs its call and arguments through android.util.Log under the tag "propinball". */
#include <jni.h>
#include <stdio.h>

static void logCall(JNIEnv *env, const char *name, jstring item, jboolean success)
{
	char msg[512];
	const char *result = success ? "true" : "false";
	if (item == NULL)
		snprintf(msg, sizeof msg, "%s(%s)", name, result);
	else
	{
		const char *chars = (*env)->GetStringUTFChars(env, item, NULL);
		snprintf(msg, sizeof msg, "%s(%s, %s)", name, chars, result);
		(*env)->ReleaseStringUTFChars(env, item, chars);
	}
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "propinball"), (*env)->NewStringUTF(env, msg));
}

JNIEXPORT void JNICALL Java_com_dravalor_propinball_ProPinballActivity_purchaseStoreCallback(JNIEnv *env, jclass cls, jstring item, jboolean success)
{
	logCall(env, "purchaseStoreCallback", item, success);
}

JNIEXPORT void JNICALL Java_com_dravalor_propinball_ProPinballActivity_purchaseCompleteCallback(JNIEnv *env, jclass cls, jboolean success)
{
	logCall(env, "purchaseCompleteCallback", NULL, success);
}

JNIEXPORT void JNICALL Java_com_dravalor_propinball_ProPinballActivity_restoreStoreCallback(JNIEnv *env, jclass cls, jstring item, jboolean success)
{
	logCall(env, "restoreStoreCallback", item, success);
}

JNIEXPORT void JNICALL Java_com_dravalor_propinball_ProPinballActivity_restoreCompleteCallback(JNIEnv *env, jclass cls, jboolean success)
{
	logCall(env, "restoreCompleteCallback", NULL, success);
}
