/*
 * Stand-in for the native drawing engine (the library behind LandaRexNative's and MxTestJava's
 * native methods), which is not rebuilt here. It draws nothing: a readable file opens, objects get
 * ids counting up from 1, coordinates come back unchanged, commands go straight back to Java.
 * Built by build/native.sh into libcocos2dcpp.so.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <sys/stat.h>

static jlong lastId = 0;   /* ids of tags and pop-views, shared */
static jlong *pops = NULL; /* ids of pop-views not deleted yet */
static int popCount = 0;
static int popCap = 0;

static void forget(jlong id)
{
    int i;
    for (i = 0; i < popCount; i++) {
        if (pops[i] == id) {
            pops[i] = pops[--popCount];
            return;
        }
    }
}

static jfloatArray pair(JNIEnv *env, jfloat a, jfloat b)
{
    jfloat v[2];
    jfloatArray arr = (*env)->NewFloatArray(env, 2);
    v[0] = a;
    v[1] = b;
    (*env)->SetFloatArrayRegion(env, arr, 0, 2, v);
    return arr;
}

/* ---- com.LandaRex.Native.LandaRexNative ---- */

/* nothing is drawn, so there is no screen to capture: no file is written */
JNIEXPORT jboolean JNICALL Java_com_LandaRex_Native_LandaRexNative_nativeCaptureScreen
  (JNIEnv *env, jclass cls, jobject nc, jstring sFile)
{
    return JNI_FALSE;
}

/* the engine keeps no files of its own */
JNIEXPORT void JNICALL Java_com_LandaRex_Native_LandaRexNative_nativeInitWorkDir
  (JNIEnv *env, jclass cls, jobject nc, jstring workDir)
{
}

/* 1 when the path is a regular file that can be read, else 0 */
JNIEXPORT jint JNICALL Java_com_LandaRex_Native_LandaRexNative_nativeOpenFile
  (JNIEnv *env, jclass cls, jobject nc, jstring filePath, jint iRegen, jint iMode)
{
    const char *path;
    FILE *f;
    struct stat st;
    int ok;
    if (filePath == NULL)
        return 0;
    path = (*env)->GetStringUTFChars(env, filePath, NULL);
    f = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, filePath, path);
    if (f == NULL)
        return 0;
    ok = fstat(fileno(f), &st) == 0 && S_ISREG(st.st_mode);
    fclose(f);
    return ok;
}

/* no command language: the string is ignored */
JNIEXPORT void JNICALL Java_com_LandaRex_Native_LandaRexNative_nativeSendStringToExecute
  (JNIEnv *env, jclass cls, jobject nc, jstring execute)
{
}

/* the view is not kept, so zooming changes nothing; 1 = done */
JNIEXPORT jint JNICALL Java_com_LandaRex_Native_LandaRexNative_nativeZoomAll
  (JNIEnv *env, jclass cls, jobject nc)
{
    return 1;
}

JNIEXPORT jint JNICALL Java_com_LandaRex_Native_LandaRexNative_nativeZoomW
  (JNIEnv *env, jclass cls, jobject nc, jfloat lbx, jfloat lby, jfloat rtx, jfloat rty)
{
    return 1;
}

JNIEXPORT jint JNICALL Java_com_LandaRex_Native_LandaRexNative_nativeZoomCenter
  (JNIEnv *env, jclass cls, jobject nc, jfloat x, jfloat y)
{
    return 1;
}

JNIEXPORT jint JNICALL Java_com_LandaRex_Native_LandaRexNative_nativeZoomScale
  (JNIEnv *env, jclass cls, jobject nc, jfloat scale)
{
    return 1;
}

/* view and document coordinates are the same: {x, y} back */
JNIEXPORT jfloatArray JNICALL Java_com_LandaRex_Native_LandaRexNative_nativeViewToDoc
  (JNIEnv *env, jclass cls, jobject nc, jfloat x, jfloat y)
{
    return pair(env, x, y);
}

JNIEXPORT jfloatArray JNICALL Java_com_LandaRex_Native_LandaRexNative_nativeDocToView
  (JNIEnv *env, jclass cls, jobject nc, jfloat x, jfloat y)
{
    return pair(env, x, y);
}

/* the tag gets the next id */
JNIEXPORT jlong JNICALL Java_com_LandaRex_Native_LandaRexNative_nativeDrawTag
  (JNIEnv *env, jclass cls, jobject nc, jstring imageFile, jfloat x, jfloat y, jfloat scale)
{
    return ++lastId;
}

JNIEXPORT void JNICALL Java_com_LandaRex_Native_LandaRexNative_nativeDeleteObject
  (JNIEnv *env, jclass cls, jobject nc, jlong id)
{
    forget(id);
}

/* the command comes straight back as a command event */
JNIEXPORT void JNICALL Java_com_LandaRex_Native_LandaRexNative_nativeDoCommand
  (JNIEnv *env, jclass cls, jobject nc, jint id)
{
    jclass c = (*env)->GetObjectClass(env, nc);
    jmethodID m = (*env)->GetMethodID(env, c, "ImplementCommandEvent", "(I)V");
    (*env)->CallVoidMethod(env, nc, m, id);
}

/* ---- org.cocos2dx.cpp.MxTestJava ---- */

JNIEXPORT void JNICALL Java_org_cocos2dx_cpp_MxTestJava_onSetBackgroundColor
  (JNIEnv *env, jclass cls, jint r, jint g, jint b)
{
}

/* a drawing here has no layers: AddString is never called */
JNIEXPORT void JNICALL Java_org_cocos2dx_cpp_MxTestJava_onGetAllLayer
  (JNIEnv *env, jclass cls)
{
}

/* AddLong for each pop-view added and not deleted */
JNIEXPORT void JNICALL Java_org_cocos2dx_cpp_MxTestJava_onGetAllpopview
  (JNIEnv *env, jclass cls)
{
    int i;
    jmethodID m = (*env)->GetStaticMethodID(env, cls, "AddLong", "(J)V");
    for (i = 0; i < popCount; i++) {
        (*env)->CallStaticVoidMethod(env, cls, m, pops[i]);
        if ((*env)->ExceptionCheck(env))
            return;
    }
}

JNIEXPORT jlong JNICALL Java_org_cocos2dx_cpp_MxTestJava_onAddpopview
  (JNIEnv *env, jclass cls, jdouble x, jdouble y, jstring sFile)
{
    if (popCount == popCap) {
        popCap = popCap ? popCap * 2 : 8;
        pops = realloc(pops, popCap * sizeof(jlong));
    }
    pops[popCount++] = ++lastId;
    return lastId;
}

JNIEXPORT void JNICALL Java_org_cocos2dx_cpp_MxTestJava_onDelete
  (JNIEnv *env, jclass cls, jlong id)
{
    forget(id);
}

/* no layers to hide */
JNIEXPORT void JNICALL Java_org_cocos2dx_cpp_MxTestJava_onHideLayer
  (JNIEnv *env, jclass cls, jstring name, jboolean bHide)
{
}
