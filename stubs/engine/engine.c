/*
 * Stand-in for the game's native engine (a host, not rebuilt): one JNI function for each native
 * method of the Java side. Each logs its call and arguments through android.util.Log, under the
 * tag "Engine" and with the calling thread's name, and returns a neutral value.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

/* Neutral row height, in pixels, for TableView.cellHeight. */
#define ROW_HEIGHT 44.0f

static void logCall(JNIEnv *env, const char *format, ...) {
    char message[1024];
    va_list args;
    va_start(args, format);
    vsnprintf(message, sizeof(message), format, args);
    va_end(args);

    jclass threadClass = (*env)->FindClass(env, "java/lang/Thread");
    jobject thread = (*env)->CallStaticObjectMethod(env, threadClass,
            (*env)->GetStaticMethodID(env, threadClass, "currentThread", "()Ljava/lang/Thread;"));
    jstring threadName = (*env)->CallObjectMethod(env, thread,
            (*env)->GetMethodID(env, threadClass, "getName", "()Ljava/lang/String;"));
    const char *name = (*env)->GetStringUTFChars(env, threadName, NULL);
    char line[1200];
    snprintf(line, sizeof(line), "%s [thread=%s]", message, name);
    (*env)->ReleaseStringUTFChars(env, threadName, name);

    jclass logClass = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, logClass, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, logClass, info, (*env)->NewStringUTF(env, "Engine"),
            (*env)->NewStringUTF(env, line));
}

/* String.valueOf(value) as a C string, written into buffer. */
static const char *text(JNIEnv *env, jobject value, char *buffer, size_t size) {
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    jmethodID valueOf = (*env)->GetStaticMethodID(env, stringClass, "valueOf",
            "(Ljava/lang/Object;)Ljava/lang/String;");
    jstring string = (*env)->CallStaticObjectMethod(env, stringClass, valueOf, value);
    const char *chars = (*env)->GetStringUTFChars(env, string, NULL);
    snprintf(buffer, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, string, chars);
    return buffer;
}

#define TEXT(value, buffer) text(env, value, buffer, sizeof(buffer))

/* com.drarovex.FacebookDialogHandler */
JNIEXPORT void JNICALL Java_com_drarovex_FacebookDialogHandler_nativeOnComplete(JNIEnv *env, jclass cls, jint delegate, jobject values) {
    char v[512];
    logCall(env, "FacebookDialogHandler.nativeOnComplete delegate=%d values=%s", delegate, TEXT(values, v));
}

JNIEXPORT void JNICALL Java_com_drarovex_FacebookDialogHandler_nativeOnFacebookError(JNIEnv *env, jclass cls, jint delegate, jobject error) {
    char e[512];
    logCall(env, "FacebookDialogHandler.nativeOnFacebookError delegate=%d error=%s", delegate, TEXT(error, e));
}

JNIEXPORT void JNICALL Java_com_drarovex_FacebookDialogHandler_nativeOnError(JNIEnv *env, jclass cls, jint delegate, jobject error) {
    char e[512];
    logCall(env, "FacebookDialogHandler.nativeOnError delegate=%d error=%s", delegate, TEXT(error, e));
}

JNIEXPORT void JNICALL Java_com_drarovex_FacebookDialogHandler_nativeOnCancel(JNIEnv *env, jclass cls, jint delegate) {
    logCall(env, "FacebookDialogHandler.nativeOnCancel delegate=%d", delegate);
}

/* com.drarovex.FacebookRequestHandler */
JNIEXPORT void JNICALL Java_com_drarovex_FacebookRequestHandler_nativeOnComplete(JNIEnv *env, jobject self, jint object, jstring response, jobject state) {
    char r[512], s[256];
    logCall(env, "FacebookRequestHandler.nativeOnComplete object=%d response=%s state=%s", object, TEXT(response, r), TEXT(state, s));
}

/* The four failures: the exception and the state. */
static void requestFailed(JNIEnv *env, const char *method, jint object, jobject error, jobject state) {
    char e[512], s[256];
    logCall(env, "FacebookRequestHandler.%s object=%d error=%s state=%s", method, object, TEXT(error, e), TEXT(state, s));
}

JNIEXPORT void JNICALL Java_com_drarovex_FacebookRequestHandler_nativeOnIOException(JNIEnv *env, jobject self, jint object, jobject error, jobject state) {
    requestFailed(env, "nativeOnIOException", object, error, state);
}

JNIEXPORT void JNICALL Java_com_drarovex_FacebookRequestHandler_nativeOnFileNotFoundException(JNIEnv *env, jobject self, jint object, jobject error, jobject state) {
    requestFailed(env, "nativeOnFileNotFoundException", object, error, state);
}

JNIEXPORT void JNICALL Java_com_drarovex_FacebookRequestHandler_nativeOnMalformedURLException(JNIEnv *env, jobject self, jint object, jobject error, jobject state) {
    requestFailed(env, "nativeOnMalformedURLException", object, error, state);
}

JNIEXPORT void JNICALL Java_com_drarovex_FacebookRequestHandler_nativeOnFacebookError(JNIEnv *env, jobject self, jint object, jobject error, jobject state) {
    requestFailed(env, "nativeOnFacebookError", object, error, state);
}

/* com.drarovex.OrientationEventHandler */
JNIEXPORT void JNICALL Java_com_drarovex_OrientationEventHandler_nativeOnOrientationChanged(JNIEnv *env, jclass cls, jint delegate, jint orientation) {
    logCall(env, "OrientationEventHandler.nativeOnOrientationChanged delegate=%d orientation=%d", delegate, orientation);
}

/* com.drarovex.burstly.Burstly */
JNIEXPORT void JNICALL Java_com_drarovex_burstly_Burstly_callback(JNIEnv *env, jobject self, jint delegate, jstring result) {
    char r[512];
    logCall(env, "Burstly.callback delegate=%d result=%s", delegate, TEXT(result, r));
}

/* com.galtalor.XPromoBadgeQuery */
JNIEXPORT void JNICALL Java_com_galtalor_XPromoBadgeQuery_callback(JNIEnv *env, jobject self, jint object, jint count) {
    logCall(env, "XPromoBadgeQuery.callback object=%d count=%d", object, count);
}

/* com.drarovex.ui.AlertDialog and com.drarovex.iap.storekit.SKPaymentQueueProxy */
static jstring performSelector(JNIEnv *env, const char *proxy, jlong object, jstring selector, jstring argument, jboolean flag) {
    char s[256], a[512];
    logCall(env, "%s.performSelector object=%lld selector=%s argument=%s flag=%d", proxy, (long long) object,
            TEXT(selector, s), TEXT(argument, a), flag);
    return NULL;
}

JNIEXPORT jstring JNICALL Java_com_drarovex_ui_AlertDialog_performSelector(JNIEnv *env, jobject self, jlong object, jstring selector, jstring argument, jboolean flag) {
    return performSelector(env, "AlertDialog", object, selector, argument, flag);
}

JNIEXPORT jstring JNICALL Java_com_drarovex_iap_storekit_SKPaymentQueueProxy_performSelector(JNIEnv *env, jobject self, jlong object, jstring selector, jstring argument, jboolean flag) {
    return performSelector(env, "SKPaymentQueueProxy", object, selector, argument, flag);
}

/* com.drarovex.ui.TableView and TableViewCell */
JNIEXPORT void JNICALL Java_com_drarovex_ui_TableView_cellClicked(JNIEnv *env, jobject self, jint object, jint row) {
    logCall(env, "TableView.cellClicked object=%d row=%d", object, row);
}

JNIEXPORT jfloat JNICALL Java_com_drarovex_ui_TableView_cellHeight(JNIEnv *env, jobject self, jint object, jint row) {
    logCall(env, "TableView.cellHeight object=%d row=%d", object, row);
    return ROW_HEIGHT;
}

JNIEXPORT void JNICALL Java_com_drarovex_ui_TableView_onScroll(JNIEnv *env, jobject self, jint object, jint first, jint visible, jint total) {
    logCall(env, "TableView.onScroll object=%d first=%d visible=%d total=%d", object, first, visible, total);
}

JNIEXPORT jstring JNICALL Java_com_drarovex_ui_TableViewCell_cellContent(JNIEnv *env, jobject self, jint object, jint row) {
    logCall(env, "TableViewCell.cellContent object=%d row=%d", object, row);
    char content[32];
    snprintf(content, sizeof(content), "Row %d", row);
    return (*env)->NewStringUTF(env, content);
}
