/*
 * Stand-in for libraon_dab, the native library of the USB DAB stick (a device, not rebuilt here).
 * It implements the natives of RaonDabNativeBridge and does the stick's part from files of "air"
 * in the folder named by the JVM system property raonDabAir:
 *   services.txt               one service a line: name|frequencyHz|serviceId|ensembleName|subchannel|codec|bitrateKbps
 *   <frequencyHz>-<subchannel>.frames   one audio frame a line, handed on as the line's bytes
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define FRAME_INTERVAL_US 40000

static JavaVM *vm;
static jclass bridge; /* taken in a JNI call: a native thread's FindClass sees the wrong class loader */
static pthread_t player;
static int playing;
static volatile int stopping;

static void bind(JNIEnv *env, jobject thiz) {
    if (bridge) return;
    (*env)->GetJavaVM(env, &vm);
    bridge = (*env)->NewGlobalRef(env, (*env)->GetObjectClass(env, thiz));
}

static void logNative(JNIEnv *env, const char *message) {
    jmethodID log = (*env)->GetStaticMethodID(env, bridge, "logFromNative", "(Ljava/lang/String;Ljava/lang/String;)V");
    jstring source = (*env)->NewStringUTF(env, "RaonStub");
    jstring text = (*env)->NewStringUTF(env, message);
    (*env)->CallStaticVoidMethod(env, bridge, log, source, text);
    (*env)->DeleteLocalRef(env, source);
    (*env)->DeleteLocalRef(env, text);
}

static FILE *openAir(JNIEnv *env, const char *name, char *path, size_t size) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    jstring dir = (jstring) (*env)->CallStaticObjectMethod(env, system, get,
        (*env)->NewStringUTF(env, "raonDabAir"), (*env)->NewStringUTF(env, "stubs/raon_dab/air"));
    const char *chars = (*env)->GetStringUTFChars(env, dir, NULL);
    snprintf(path, size, "%s/%s", chars, name);
    (*env)->ReleaseStringUTFChars(env, dir, chars);
    return fopen(path, "r");
}

static void chomp(char *line) {
    line[strcspn(line, "\r\n")] = 0;
}

JNIEXPORT jobjectArray JNICALL
Java_eu_cyrilor_digilogradio_RaonDabNativeBridge_nativeScan(JNIEnv *env, jobject thiz, jint usbFd) {
    bind(env, thiz);
    char path[4096], message[4200], line[4096];
    FILE *air = openAir(env, "services.txt", path, sizeof path);
    jclass string = (*env)->FindClass(env, "java/lang/String");
    if (!air) {
        snprintf(message, sizeof message, "scan found no air file %s", path);
        logNative(env, message);
        return (*env)->NewObjectArray(env, 0, string, NULL);
    }
    char **services = NULL;
    int count = 0;
    while (fgets(line, sizeof line, air)) {
        chomp(line);
        if (strspn(line, " \t") == strlen(line)) continue;
        services = realloc(services, (count + 1) * sizeof *services);
        services[count++] = strdup(line);
    }
    fclose(air);
    jobjectArray result = (*env)->NewObjectArray(env, count, string, NULL);
    for (int i = 0; i < count; i++) {
        jstring service = (*env)->NewStringUTF(env, services[i]);
        (*env)->SetObjectArrayElement(env, result, i, service);
        (*env)->DeleteLocalRef(env, service);
        free(services[i]);
    }
    free(services);
    snprintf(message, sizeof message, "scan usbFd=%d found %d services in %s", usbFd, count, path);
    logNative(env, message);
    return result;
}

static void *play(void *frames) {
    JNIEnv *env;
    (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
    jmethodID audio = (*env)->GetStaticMethodID(env, bridge, "audioFromNative", "([B)V");
    char line[65536];
    int sent = 0;
    while (!stopping && fgets(line, sizeof line, frames)) {
        chomp(line);
        jsize size = (jsize) strlen(line);
        jbyteArray frame = (*env)->NewByteArray(env, size);
        (*env)->SetByteArrayRegion(env, frame, 0, size, (const jbyte *) line);
        (*env)->CallStaticVoidMethod(env, bridge, audio, frame);
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
        (*env)->DeleteLocalRef(env, frame);
        sent++;
        usleep(FRAME_INTERVAL_US);
    }
    fclose(frames);
    snprintf(line, sizeof line, "playback %s after %d frames", stopping ? "stopped" : "ended", sent);
    logNative(env, line);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

static void stopPlayback(void) {
    if (!playing) return;
    stopping = 1;
    pthread_join(player, NULL);
    playing = 0;
    stopping = 0;
}

JNIEXPORT void JNICALL
Java_eu_cyrilor_digilogradio_RaonDabNativeBridge_nativeStartDabPlus(JNIEnv *env, jobject thiz, jint usbFd,
                                                                   jint frequencyHz, jint subchannel, jint bitrate) {
    bind(env, thiz);
    stopPlayback();
    char name[64], path[4096], message[4200];
    snprintf(name, sizeof name, "%d-%d.frames", frequencyHz, subchannel);
    FILE *frames = openAir(env, name, path, sizeof path);
    if (!frames) {
        snprintf(message, sizeof message, "no air for frequency=%d subchannel=%d: %s missing", frequencyHz, subchannel, path);
        logNative(env, message);
        return;
    }
    snprintf(message, sizeof message, "playback started usbFd=%d frequency=%d subchannel=%d bitrate=%d from %s",
             usbFd, frequencyHz, subchannel, bitrate, path);
    logNative(env, message);
    playing = pthread_create(&player, NULL, play, frames) == 0;
}

JNIEXPORT void JNICALL
Java_eu_cyrilor_digilogradio_RaonDabNativeBridge_nativeStop(JNIEnv *env, jobject thiz) {
    bind(env, thiz);
    stopPlayback();
}
