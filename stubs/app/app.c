/*
 * Stand-in for the game engine, the native library "app" behind unbalance.App.
 * The real engine (C++) is not part of this repository. This stand-in keeps no game:
 * it logs each call with its arguments through android.util.Log (tag "engine"), and
 * getData(idx) answers the Java system property "app.data.<idx>", or "" when it is unset.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void logf_engine(JNIEnv *env, const char *fmt, ...)
{
	char buf[1024];
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(buf, sizeof(buf), fmt, ap);
	va_end(ap);

	jclass log = (*env)->FindClass(env, "android/util/Log");
	if (log == NULL) { (*env)->ExceptionClear(env); return; }
	jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
	jstring tag = (*env)->NewStringUTF(env, "engine");
	jstring msg = (*env)->NewStringUTF(env, buf);
	(*env)->CallStaticIntMethod(env, log, d, tag, msg);
	(*env)->DeleteLocalRef(env, msg);
	(*env)->DeleteLocalRef(env, tag);
	(*env)->DeleteLocalRef(env, log);
}

/* logs "<name> <value>" for a call that takes one string */
static void log_str(JNIEnv *env, const char *name, jstring value)
{
	const char *s = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
	logf_engine(env, "%s %s", name, s ? s : "(null)");
	if (s) (*env)->ReleaseStringUTFChars(env, value, s);
}

static void log_str2(JNIEnv *env, const char *name, jstring a, jstring b)
{
	const char *sa = a ? (*env)->GetStringUTFChars(env, a, NULL) : NULL;
	const char *sb = b ? (*env)->GetStringUTFChars(env, b, NULL) : NULL;
	logf_engine(env, "%s %s %s", name, sa ? sa : "(null)", sb ? sb : "(null)");
	if (sa) (*env)->ReleaseStringUTFChars(env, a, sa);
	if (sb) (*env)->ReleaseStringUTFChars(env, b, sb);
}

JNIEXPORT void JNICALL Java_unbalance_App_setAppName(JNIEnv *env, jclass c, jstring v) { log_str(env, "setAppName", v); }
JNIEXPORT void JNICALL Java_unbalance_App_setAppVerStr(JNIEnv *env, jclass c, jstring v) { log_str(env, "setAppVerStr", v); }
JNIEXPORT void JNICALL Java_unbalance_App_setApkPath(JNIEnv *env, jclass c, jobject context, jstring v) { log_str(env, "setApkPath", v); }
JNIEXPORT void JNICALL Java_unbalance_App_setDocPath(JNIEnv *env, jclass c, jstring v) { log_str(env, "setDocPath", v); }
JNIEXPORT void JNICALL Java_unbalance_App_setDefLang(JNIEnv *env, jclass c, jstring v) { log_str(env, "setDefLang", v); }

JNIEXPORT void JNICALL Java_unbalance_App_setDirectionType(JNIEnv *env, jclass c, jint dir, jboolean force)
{
	logf_engine(env, "setDirectionType %d %s", (int)dir, force ? "true" : "false");
}

JNIEXPORT void JNICALL Java_unbalance_App_setViewSize(JNIEnv *env, jclass c, jint w, jint h)
{
	logf_engine(env, "setViewSize %d %d", (int)w, (int)h);
}

JNIEXPORT void JNICALL Java_unbalance_App_setInputEvent(JNIEnv *env, jclass c, jint type, jint code, jfloat x, jfloat y, jdouble sec)
{
	logf_engine(env, "setInputEvent %d %d %.1f %.1f %.3f", (int)type, (int)code, x, y, sec);
}

JNIEXPORT void JNICALL Java_unbalance_App_start(JNIEnv *env, jclass c) { logf_engine(env, "start"); }
JNIEXPORT void JNICALL Java_unbalance_App_stop(JNIEnv *env, jclass c) { logf_engine(env, "stop"); }
JNIEXPORT void JNICALL Java_unbalance_App_resume(JNIEnv *env, jclass c) { logf_engine(env, "resume"); }
JNIEXPORT void JNICALL Java_unbalance_App_suspend(JNIEnv *env, jclass c) { logf_engine(env, "suspend"); }
JNIEXPORT void JNICALL Java_unbalance_App_run(JNIEnv *env, jclass c) { logf_engine(env, "run"); }
JNIEXPORT void JNICALL Java_unbalance_App_save(JNIEnv *env, jclass c) { logf_engine(env, "save"); }
JNIEXPORT void JNICALL Java_unbalance_App_gc(JNIEnv *env, jclass c) { logf_engine(env, "gc"); }

JNIEXPORT void JNICALL Java_unbalance_App_onStopSound(JNIEnv *env, jclass c, jlong cb)
{
	logf_engine(env, "onStopSound %lld", (long long)cb);
}

JNIEXPORT jstring JNICALL Java_unbalance_App_getData(JNIEnv *env, jclass c, jint idx)
{
	char key[32];
	snprintf(key, sizeof(key), "app.data.%d", (int)idx);
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
	jstring jkey = (*env)->NewStringUTF(env, key);
	jstring none = (*env)->NewStringUTF(env, "");
	jstring value = (jstring)(*env)->CallStaticObjectMethod(env, sys, get, jkey, none);
	logf_engine(env, "getData %d", (int)idx);
	return value;
}

JNIEXPORT void JNICALL Java_unbalance_App_addPurchase(JNIEnv *env, jclass c, jstring productId, jstring price)
{
	log_str2(env, "addPurchase", productId, price);
}

JNIEXPORT void JNICALL Java_unbalance_App_setPurchaseState(JNIEnv *env, jclass c, jstring productId, jstring state)
{
	log_str2(env, "setPurchaseState", productId, state);
}

JNIEXPORT void JNICALL Java_unbalance_App_endPurchase(JNIEnv *env, jclass c, jint result)
{
	logf_engine(env, "endPurchase %d", (int)result);
}
