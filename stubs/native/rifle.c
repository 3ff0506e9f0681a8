/*
 * Stand-in for the native crash library "rifle" that NativeCollector loads (not in the first
 * commit). A real one catches fatal signals; this one installs no handler, since the JVM uses the
 * same signals. nativeCrash() stands for a native crash caught on the calling thread: it writes
 * the dump that a native handler would (signal name, thread id and name, the app version given
 * to nativeInit, glibc's backtrace and, when asked, the names of the process's other threads) into
 * the library's root folder, CrashUtils.getRifleDir(), hands a NativeCrashDescriptor to the Java
 * callback and returns. It never ends the process, so the consumeCrash flag given to nativeInit
 * changes nothing here.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <dirent.h>
#include <execinfo.h>
#include <pthread.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/syscall.h>
#include <sys/time.h>
#include <unistd.h>

static char crash_dir[4096];
static char app_version[256];
static jobject crash_callback;
static jboolean consume_crash;
static jboolean print_other_threads;

static void copy_java_string(JNIEnv *env, jstring value, char *buffer, size_t size) {
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    snprintf(buffer, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
}

JNIEXPORT void JNICALL Java_com_mm_rifle_NativeCollector_nativeInit(JNIEnv *env, jclass clazz,
        jstring version, jobject callback, jboolean consume, jboolean print_others) {
    jclass utils = (*env)->FindClass(env, "com/mm/rifle/CrashUtils");
    jobject dir = (*env)->CallStaticObjectMethod(env, utils,
            (*env)->GetStaticMethodID(env, utils, "getRifleDir", "()Ljava/io/File;"));
    jclass file_class = (*env)->GetObjectClass(env, dir);
    copy_java_string(env, (jstring) (*env)->CallObjectMethod(env, dir,
            (*env)->GetMethodID(env, file_class, "getAbsolutePath", "()Ljava/lang/String;")),
            crash_dir, sizeof crash_dir);
    copy_java_string(env, version, app_version, sizeof app_version);
    if (crash_callback != NULL) {
        (*env)->DeleteGlobalRef(env, crash_callback);
    }
    crash_callback = (*env)->NewGlobalRef(env, callback);
    consume_crash = consume;
    print_other_threads = print_others;
}

static jstring java_thread_name(JNIEnv *env) {
    jclass thread_class = (*env)->FindClass(env, "java/lang/Thread");
    jmethodID current = (*env)->GetStaticMethodID(env, thread_class, "currentThread", "()Ljava/lang/Thread;");
    jmethodID get_name = (*env)->GetMethodID(env, thread_class, "getName", "()Ljava/lang/String;");
    jobject thread = (*env)->CallStaticObjectMethod(env, thread_class, current);
    return (jstring) (*env)->CallObjectMethod(env, thread, get_name);
}

static void write_other_threads(FILE *out, pid_t crash_tid) {
    DIR *tasks = opendir("/proc/self/task");
    struct dirent *entry;
    if (tasks == NULL) {
        return;
    }
    fprintf(out, "other threads:\n");
    while ((entry = readdir(tasks)) != NULL) {
        char comm_path[300], comm[64] = "";
        FILE *comm_file;
        if (entry->d_name[0] == '.' || atoi(entry->d_name) == crash_tid) {
            continue;
        }
        snprintf(comm_path, sizeof comm_path, "/proc/self/task/%s/comm", entry->d_name);
        comm_file = fopen(comm_path, "r");
        if (comm_file != NULL) {
            if (fgets(comm, sizeof comm, comm_file) == NULL) {
                comm[0] = '\0';
            }
            fclose(comm_file);
        }
        comm[strcspn(comm, "\n")] = '\0';
        fprintf(out, "  tid %s: %s\n", entry->d_name, comm);
    }
    closedir(tasks);
}

JNIEXPORT void JNICALL Java_com_mm_rifle_NativeCollector_nativeCrash(JNIEnv *env, jclass clazz) {
    pid_t tid = (pid_t) syscall(SYS_gettid);
    char dump_path[4200], native_name[16] = "";
    void *frames[64];
    int frame_count;
    struct timeval now;
    FILE *out;
    jstring thread_name;
    const char *name;
    jclass descriptor_class;
    jobject descriptor;
    jmethodID on_crash;

    if (crash_callback == NULL) {
        fprintf(stderr, "rifle stand-in: nativeCrash before nativeInit, nothing is caught\n");
        return;
    }
    gettimeofday(&now, NULL);
    snprintf(dump_path, sizeof dump_path, "%s/native_%ld%03ld_%d.dmp", crash_dir,
             (long) now.tv_sec, (long) (now.tv_usec / 1000), (int) tid);
    out = fopen(dump_path, "w");
    if (out == NULL) {
        return;
    }

    thread_name = java_thread_name(env);
    name = (*env)->GetStringUTFChars(env, thread_name, NULL);
    pthread_getname_np(pthread_self(), native_name, sizeof native_name);
    fprintf(out, "signal: %s (%d)\n", "SIGSEGV", SIGSEGV);
    fprintf(out, "pid: %d, tid: %d, thread: %s, native name: %s\n", (int) getpid(), (int) tid, name,
            native_name);
    fprintf(out, "app version: %s\n", app_version);
    (*env)->ReleaseStringUTFChars(env, thread_name, name);
    fprintf(out, "backtrace:\n");
    fflush(out);
    frame_count = backtrace(frames, 64);
    backtrace_symbols_fd(frames, frame_count, fileno(out));
    if (print_other_threads) {
        write_other_threads(out, tid);
    }
    fclose(out);

    descriptor_class = (*env)->FindClass(env, "com/mm/rifle/NativeCrashDescriptor");
    descriptor = (*env)->NewObject(env, descriptor_class,
            (*env)->GetMethodID(env, descriptor_class, "<init>", "()V"));
    (*env)->SetObjectField(env, descriptor,
            (*env)->GetFieldID(env, descriptor_class, "dumpFilePath", "Ljava/lang/String;"),
            (*env)->NewStringUTF(env, dump_path));
    (*env)->SetObjectField(env, descriptor,
            (*env)->GetFieldID(env, descriptor_class, "threadName", "Ljava/lang/String;"), thread_name);
    (*env)->SetIntField(env, descriptor, (*env)->GetFieldID(env, descriptor_class, "threadId", "I"),
            (jint) tid);

    on_crash = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, crash_callback), "onCrash",
            "(Lcom/mm/rifle/NativeCrashDescriptor;)V");
    (*env)->CallVoidMethod(env, crash_callback, on_crash, descriptor);
}
