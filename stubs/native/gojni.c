/*
 * Stand-in for libgojni, the native side of the gomobile binding llc.rayline.core.libcore
 * (Libcore, Probe) that gomobile builds from the embedded proxy core. That library can't be had
 * here: this one hands on to Debian's v2ray, a real proxy engine that reads the same JSON config,
 * run as a child process. Only the methods that the app calls.
 */
#include <jni.h>
#include <pthread.h>
#include <signal.h>
#include <spawn.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

extern char **environ;

static pthread_mutex_t core_lock = PTHREAD_MUTEX_INITIALIZER;
static pid_t core_pid = 0;

/* Starts v2ray with args, the config (or NULL) on its stdin; *out reads its stdout and stderr. */
static pid_t spawn_engine(char *const args[], const char *input, int *out) {
    int in_pipe[2], out_pipe[2];
    if (pipe(in_pipe) != 0) return -1;
    if (pipe(out_pipe) != 0) { close(in_pipe[0]); close(in_pipe[1]); return -1; }
    posix_spawn_file_actions_t fa;
    posix_spawn_file_actions_init(&fa);
    posix_spawn_file_actions_adddup2(&fa, in_pipe[0], 0);
    posix_spawn_file_actions_adddup2(&fa, out_pipe[1], 1);
    posix_spawn_file_actions_adddup2(&fa, out_pipe[1], 2);
    posix_spawn_file_actions_addclose(&fa, in_pipe[1]);
    posix_spawn_file_actions_addclose(&fa, out_pipe[0]);
    pid_t pid;
    int rc = posix_spawnp(&pid, "v2ray", &fa, NULL, args, environ);
    posix_spawn_file_actions_destroy(&fa);
    close(in_pipe[0]);
    close(out_pipe[1]);
    if (rc != 0) { close(in_pipe[1]); close(out_pipe[0]); return -1; }
    if (input != NULL) {
        size_t len = strlen(input), done = 0;
        while (done < len) {
            ssize_t n = write(in_pipe[1], input + done, len - done);
            if (n <= 0) break;
            done += n;
        }
    }
    close(in_pipe[1]);
    *out = out_pipe[0];
    return pid;
}

/* Reads fd into buf until EOF, or until stop is seen when stop isn't NULL; 1 if stop was seen. */
static int read_output(int fd, char *buf, size_t size, const char *stop) {
    size_t len = 0;
    buf[0] = 0;
    char chunk[4096];
    ssize_t n;
    while ((n = read(fd, chunk, sizeof chunk)) > 0) {
        size_t keep = (size_t) n < size - 1 - len ? (size_t) n : size - 1 - len;
        memcpy(buf + len, chunk, keep);
        len += keep;
        buf[len] = 0;
        if (stop != NULL && strstr(buf, stop) != NULL) return 1;
    }
    return 0;
}

/* Runs v2ray with args to its end, its output in buf (left as it is when v2ray can't start);
 * its wait status, or -1. */
static int run_engine(char *const args[], const char *input, char *buf, size_t size) {
    int out, status = -1;
    pid_t pid = spawn_engine(args, input, &out);
    if (pid > 0) {
        read_output(out, buf, size, NULL);
        close(out);
        waitpid(pid, &status, 0);
    }
    return status;
}

/* The engine's error: the text of its panic, else its last line. */
static const char *error_text(char *buf) {
    char *panic = strstr(buf, "panic: ");
    if (panic != NULL) {
        panic += strlen("panic: ");
        char *end = strchr(panic, '\n');
        if (end != NULL) *end = 0;
        return panic;
    }
    size_t len = strlen(buf);
    while (len > 0 && (buf[len - 1] == '\n' || buf[len - 1] == '\r')) buf[--len] = 0;
    char *last = strrchr(buf, '\n');
    return last != NULL ? last + 1 : buf;
}

static void *drain(void *arg) {
    int fd = (int) (long) arg;
    char chunk[4096];
    while (read(fd, chunk, sizeof chunk) > 0) {}
    close(fd);
    return NULL;
}

static void throw_exception(JNIEnv *env, const char *message) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/Exception"), message);
}

/* Starts an engine with config; its pid once it has started, else 0 with an exception thrown. */
static pid_t start_engine(JNIEnv *env, jstring config) {
    const char *text = (*env)->GetStringUTFChars(env, config, NULL);
    char *args[] = {"v2ray", "-config", "stdin:", NULL};
    int out;
    pid_t pid = spawn_engine(args, text, &out);
    (*env)->ReleaseStringUTFChars(env, config, text);
    if (pid < 0) { throw_exception(env, "v2ray did not start"); return 0; }
    char buf[16384];
    if (read_output(out, buf, sizeof buf, " started\n")) {
        // The engine keeps writing its log: read it on until the engine ends.
        pthread_t t;
        pthread_create(&t, NULL, drain, (void *) (long) out);
        pthread_detach(t);
        return pid;
    }
    close(out);
    waitpid(pid, NULL, 0);
    throw_exception(env, error_text(buf));
    return 0;
}

static void stop_engine(pid_t pid) {
    kill(pid, SIGTERM);
    waitpid(pid, NULL, 0);
}

/* Nothing to set up: every engine is its own process. */
JNIEXPORT void JNICALL Java_llc_rayline_core_libcore_Libcore__1init(JNIEnv *env, jclass cls) {}

JNIEXPORT jstring JNICALL Java_llc_rayline_core_libcore_Libcore_version(JNIEnv *env, jclass cls) {
    char *args[] = {"v2ray", "-version", NULL};
    char buf[4096] = "";
    run_engine(args, NULL, buf, sizeof buf);
    buf[strcspn(buf, "\n")] = 0;
    return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT void JNICALL Java_llc_rayline_core_libcore_Libcore_setAssetDir(JNIEnv *env, jclass cls, jstring dir) {
    const char *path = (*env)->GetStringUTFChars(env, dir, NULL);
    setenv("V2RAY_LOCATION_ASSET", path, 1);
    (*env)->ReleaseStringUTFChars(env, dir, path);
}

JNIEXPORT jstring JNICALL Java_llc_rayline_core_libcore_Libcore_test(JNIEnv *env, jclass cls, jstring config) {
    const char *text = (*env)->GetStringUTFChars(env, config, NULL);
    char *args[] = {"v2ray", "-test", "-config", "stdin:", NULL};
    char buf[16384] = "v2ray did not start";
    int status = run_engine(args, text, buf, sizeof buf);
    (*env)->ReleaseStringUTFChars(env, config, text);
    if (WIFEXITED(status) && WEXITSTATUS(status) == 0) return (*env)->NewStringUTF(env, "");
    return (*env)->NewStringUTF(env, error_text(buf));
}

JNIEXPORT void JNICALL Java_llc_rayline_core_libcore_Libcore_start(JNIEnv *env, jclass cls, jstring config) {
    pthread_mutex_lock(&core_lock);
    if (core_pid > 0) stop_engine(core_pid);
    core_pid = start_engine(env, config);
    pthread_mutex_unlock(&core_lock);
}

JNIEXPORT void JNICALL Java_llc_rayline_core_libcore_Libcore_stop(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&core_lock);
    if (core_pid > 0) stop_engine(core_pid);
    core_pid = 0;
    pthread_mutex_unlock(&core_lock);
}

/* A probe is another engine; its refnum is the engine's pid. */
JNIEXPORT jobject JNICALL Java_llc_rayline_core_libcore_Libcore_startProbe(JNIEnv *env, jclass cls, jstring config) {
    pid_t pid = start_engine(env, config);
    if (pid == 0) return NULL;
    jclass probe = (*env)->FindClass(env, "llc/rayline/core/libcore/Probe");
    jmethodID init = (*env)->GetMethodID(env, probe, "<init>", "(I)V");
    return (*env)->NewObject(env, probe, init, (jint) pid);
}

JNIEXPORT void JNICALL Java_llc_rayline_core_libcore_Probe_close(JNIEnv *env, jobject self) {
    jfieldID refnum = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "refnum", "I");
    stop_engine((pid_t) (*env)->GetIntField(env, self, refnum));
}
