/*
 * Stand-in for libhev-socks5-tunnel, the JNI library behind llc.rayline.app.TProxyService, which
 * isn't served here. Moving packets between the TUN and SOCKS5 is not rebuilt: it needs a TUN
 * device. A start reads the YAML config that VpnTunnelService writes and holds only when the TUN
 * descriptor is open and the config's SOCKS5 server answers a greeting.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

static volatile int tunnel_fd = -1;

/* Reads socks5.address and socks5.port from the config; 0 when either is missing. */
static int read_socks5(const char *path, char *address, size_t size, int *port) {
    FILE *f = fopen(path, "r");
    if (f == NULL) return 0;
    char line[512];
    int in_socks5 = 0;
    address[0] = 0;
    *port = 0;
    while (fgets(line, sizeof line, f) != NULL) {
        line[strcspn(line, "\r\n")] = 0;
        if (line[0] != ' ' && line[0] != 0) { in_socks5 = strcmp(line, "socks5:") == 0; continue; }
        if (!in_socks5) continue;
        char *key = line + strspn(line, " "), *value = strchr(key, ':');
        if (value == NULL) continue;
        *value++ = 0;
        value += strspn(value, " '\"");
        value[strcspn(value, "'\"")] = 0;
        if (strcmp(key, "port") == 0) *port = atoi(value);
        if (strcmp(key, "address") == 0) snprintf(address, size, "%s", value);
    }
    fclose(f);
    return address[0] != 0 && *port > 0;
}

/* 1 when a SOCKS5 server at address:port accepts a greeting offering no authentication. */
static int socks5_answers(const char *address, int port) {
    struct sockaddr_storage sa;
    memset(&sa, 0, sizeof sa);
    socklen_t len;
    struct sockaddr_in *v4 = (struct sockaddr_in *) &sa;
    struct sockaddr_in6 *v6 = (struct sockaddr_in6 *) &sa;
    if (inet_pton(AF_INET, address, &v4->sin_addr) == 1) {
        v4->sin_family = AF_INET;
        v4->sin_port = htons(port);
        len = sizeof *v4;
    } else if (inet_pton(AF_INET6, address, &v6->sin6_addr) == 1) {
        v6->sin6_family = AF_INET6;
        v6->sin6_port = htons(port);
        len = sizeof *v6;
    } else {
        return 0;
    }
    int s = socket(sa.ss_family, SOCK_STREAM, 0);
    if (s < 0) return 0;
    struct timeval tv = {3, 0};
    setsockopt(s, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
    setsockopt(s, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
    unsigned char hello[] = {5, 1, 0}, reply[2];
    int ok = connect(s, (struct sockaddr *) &sa, len) == 0
        && write(s, hello, sizeof hello) == sizeof hello
        && recv(s, reply, sizeof reply, MSG_WAITALL) == sizeof reply
        && reply[0] == 5 && reply[1] == 0;
    close(s);
    return ok;
}

JNIEXPORT jboolean JNICALL Java_llc_rayline_app_TProxyService_TProxyStartService(
        JNIEnv *env, jclass cls, jstring config_path, jint fd) {
    const char *path = (*env)->GetStringUTFChars(env, config_path, NULL);
    char address[256];
    int port;
    int ok = read_socks5(path, address, sizeof address, &port);
    (*env)->ReleaseStringUTFChars(env, config_path, path);
    if (!ok || fcntl(fd, F_GETFD) == -1 || !socks5_answers(address, port)) return JNI_FALSE;
    tunnel_fd = fd;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_llc_rayline_app_TProxyService_TProxyStopService(JNIEnv *env, jclass cls) {
    tunnel_fd = -1;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_llc_rayline_app_TProxyService_TProxyIsRunning(JNIEnv *env, jclass cls) {
    return tunnel_fd >= 0 ? JNI_TRUE : JNI_FALSE;
}
