/*
 * Stand-in for the vendor's native library rtsp_client (librtsp_client.so), which can't be had.
 * build/prepare.sh builds it with gcc for the machine it runs on. It holds the natives that
 * com.brasavia.rtsp.MediaPlayer, com.brasavia.rtsp.MediaRecorder and
 * com.brasavia.screenrecorder.X264Encoder declare, and calls back their static methods.
 *
 * Wire, spoken with the classroom device stand-in (stubs/device); RTSP-like, not full RTSP:
 *   - the client connects over TCP to the rtsp:// URL's host and port and sends one request,
 *     "PLAY <url> RTSP/1.0" (player) or "RECORD <url> RTSP/1.0" (recorder), with the headers
 *     CSeq, X-User: uid;name;role, X-Transport: tcp|multicast and X-Multicast: ip:port,...;
 *     the server answers "RTSP/1.0 200 OK".
 *   - either side then sends parameters as "SET_PARAMETER <url> RTSP/1.0" with X-Name, X-Type,
 *     X-To and Content-Length headers and a JSON body (e.g. record_media_info {"w":..,"h":..}),
 *     ends with "TEARDOWN <url> RTSP/1.0", and sends video as '$', a channel byte, a 4-byte
 *     big-endian length and that many bytes of H.264 Annex-B (NAL units with 4-byte start codes).
 * Player: connects (again every second while started), reports onConnect on the answer,
 *   onBCMethod(id, "set_parameter", name, json) for each parameter, hands each NAL unit of the
 *   video to onDecodeBuffer, and onDisConnect when the server goes away. The multicast addresses
 *   are only passed on in X-Multicast: the video comes over the TCP connection. No loss over TCP.
 * Recorder: connects on start; sends parameters, video and TEARDOWN; onDisConnect when the
 *   connection can't be made or ends. Video timestamps are not carried.
 * Encoder: not x264. Each call makes one IDR picture (SPS, PPS and an I slice; Baseline, CAVLC)
 *   in which every 16x16 macroblock is Intra_16x16 DC predicted plus one luma DC coefficient:
 *   a decodable grey mosaic of the picture's mean brightness per macroblock (no colour, no
 *   detail inside a block, no inter frames).
 */
#include <jni.h>
#include <errno.h>
#include <netdb.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

/* ---- sessions (player and recorder) ---- */

typedef struct {
    JavaVM *vm;
    jclass cls;                         /* MediaPlayer or MediaRecorder */
    jmethodID on_decode, on_bc, on_connect, on_disconnect;
    int player;
    char type[16], url[512], user[512], multicast[160];
    int fd, cseq, started;
    volatile int running;
    pthread_t thread;
    pthread_mutex_t lock;               /* fd and writes */
    struct timespec t0;
} session;

static session *S(jlong id) { return (session *) (intptr_t) id; }

static session *new_session(JNIEnv *env, jclass cls, int player, const char *type) {
    session *s = calloc(1, sizeof *s);
    (*env)->GetJavaVM(env, &s->vm);
    s->cls = (*env)->NewGlobalRef(env, cls);
    s->player = player;
    s->fd = -1;
    snprintf(s->type, sizeof s->type, "%s", type);
    pthread_mutex_init(&s->lock, NULL);
    s->on_disconnect = (*env)->GetStaticMethodID(env, cls, "onDisConnect", "(JI)V");
    if (player) {
        s->on_decode = (*env)->GetStaticMethodID(env, cls, "onDecodeBuffer", "(J[BIIJ)V");
        s->on_bc = (*env)->GetStaticMethodID(env, cls, "onBCMethod",
                "(JLjava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
        s->on_connect = (*env)->GetStaticMethodID(env, cls, "onConnect", "(JI)V");
    }
    (*env)->ExceptionClear(env);
    return s;
}

/* Copies a Java string into buf ("" for null). */
static void jcopy(JNIEnv *env, jstring str, char *buf, size_t size) {
    const char *c = str ? (*env)->GetStringUTFChars(env, str, NULL) : NULL;
    snprintf(buf, size, "%s", c ? c : "");
    if (c) (*env)->ReleaseStringUTFChars(env, str, c);
}

static int write_all(int fd, const void *data, size_t n) {
    const char *p = data;
    while (n > 0) {
        ssize_t k = send(fd, p, n, MSG_NOSIGNAL);
        if (k <= 0) return -1;
        p += k;
        n -= (size_t) k;
    }
    return 0;
}

static int read_full(int fd, void *data, size_t n) {
    char *p = data;
    while (n > 0) {
        ssize_t k = recv(fd, p, n, 0);
        if (k <= 0) return -1;
        p += k;
        n -= (size_t) k;
    }
    return 0;
}

/* Sends a message head and body under the write lock; returns the bytes sent or -1. */
static int send_msg(session *s, const void *head, size_t hn, const void *body, size_t bn) {
    pthread_mutex_lock(&s->lock);
    int ok = s->fd >= 0 && write_all(s->fd, head, hn) == 0 && (bn == 0 || write_all(s->fd, body, bn) == 0);
    pthread_mutex_unlock(&s->lock);
    return ok ? (int) (hn + bn) : -1;
}

/* Connects to the URL's host and port (554 by default) and sends the PLAY or RECORD request. */
static int open_conn(session *s) {
    char host[256], port[16] = "554", head[1400];
    const char *p = strstr(s->url, "://");
    p = p ? p + 3 : s->url;
    size_t n = strcspn(p, ":/");
    if (n == 0 || n >= sizeof host) return -1;
    memcpy(host, p, n);
    host[n] = 0;
    if (p[n] == ':') {
        size_t m = strcspn(p + n + 1, "/");
        if (m == 0 || m >= sizeof port) return -1;
        memcpy(port, p + n + 1, m);
        port[m] = 0;
    }
    struct addrinfo hints = {0}, *res, *ai;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, port, &hints, &res) != 0) return -1;
    int fd = -1;
    for (ai = res; ai && fd < 0; ai = ai->ai_next) {
        fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        struct timeval tv = {3, 0};   /* connect and send give up after 3 s */
        if (fd >= 0 && (setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv) != 0
                        || connect(fd, ai->ai_addr, ai->ai_addrlen) != 0)) {
            close(fd);
            fd = -1;
        }
    }
    freeaddrinfo(res);
    if (fd < 0) return -1;
    int one = 1;
    setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);
    int len = snprintf(head, sizeof head, "%s %s RTSP/1.0\r\nCSeq: 1\r\nX-User: %s\r\nX-Transport: %s\r\n%s%s%s\r\n",
            s->player ? "PLAY" : "RECORD", s->url, s->user, s->type,
            s->multicast[0] ? "X-Multicast: " : "", s->multicast, s->multicast[0] ? "\r\n" : "");
    if (len <= 0 || len >= (int) sizeof head || write_all(fd, head, (size_t) len) != 0) {
        close(fd);
        return -1;
    }
    pthread_mutex_lock(&s->lock);
    s->fd = fd;
    s->cseq = 1;
    pthread_mutex_unlock(&s->lock);
    clock_gettime(CLOCK_MONOTONIC, &s->t0);
    return 0;
}

static void close_conn(session *s) {
    pthread_mutex_lock(&s->lock);
    if (s->fd >= 0) close(s->fd);
    s->fd = -1;
    pthread_mutex_unlock(&s->lock);
}

/* The value of a header in a message head, or NULL; copied into buf. */
static const char *header(const char *head, const char *name, char *buf, size_t size) {
    char key[64];
    snprintf(key, sizeof key, "\r\n%s:", name);
    const char *p = strstr(head, key);
    if (!p) return NULL;
    p += strlen(key);
    while (*p == ' ') p++;
    size_t n = strcspn(p, "\r\n");
    snprintf(buf, size, "%.*s", (int) (n < size ? n : size - 1), p);
    return buf;
}

static void call_int(JNIEnv *env, session *s, jmethodID m, int value) {
    if (!m) return;
    (*env)->CallStaticVoidMethod(env, s->cls, m, (jlong) (intptr_t) s, (jint) value);
    (*env)->ExceptionClear(env);
}

/* Hands each NAL unit (from one 4-byte start code to the next) of a video frame to onDecodeBuffer. */
static void deliver(JNIEnv *env, session *s, int channel, const unsigned char *p, uint32_t n) {
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    jlong ts = (now.tv_sec - s->t0.tv_sec) * 1000LL + (now.tv_nsec - s->t0.tv_nsec) / 1000000;
    uint32_t start = 0;
    for (uint32_t i = 1; i <= n; i++) {
        int end = i == n || (i + 4 <= n && !p[i] && !p[i + 1] && !p[i + 2] && p[i + 3] == 1);
        if (!end) continue;
        jbyteArray unit = (*env)->NewByteArray(env, (jsize) (i - start));
        if (!unit) break;
        (*env)->SetByteArrayRegion(env, unit, 0, (jsize) (i - start), (const jbyte *) p + start);
        (*env)->CallStaticVoidMethod(env, s->cls, s->on_decode, (jlong) (intptr_t) s, unit,
                (jint) (i - start), (jint) channel, ts);
        (*env)->ExceptionClear(env);
        (*env)->DeleteLocalRef(env, unit);
        start = i;
    }
}

/* Reads messages until the connection ends, a TEARDOWN comes or the session stops. */
static void read_loop(JNIEnv *env, session *s) {
    unsigned char c, *buf = NULL;
    uint32_t cap = 0;
    char head[4096], value[64];
    while (s->running && read_full(s->fd, &c, 1) == 0) {
        if (c == '$') {
            unsigned char h[5];
            if (read_full(s->fd, h, 5) != 0) break;
            uint32_t len = (uint32_t) h[1] << 24 | h[2] << 16 | h[3] << 8 | h[4];
            if (len > (64u << 20)) break;
            if (len > cap) {
                unsigned char *more = realloc(buf, len);
                if (!more) break;
                buf = more;
                cap = len;
            }
            if (read_full(s->fd, buf, len) != 0) break;
            if (s->player && s->on_decode && len > 0) deliver(env, s, h[0], buf, len);
            continue;
        }
        size_t n = 0;
        head[n++] = (char) c;
        while (n < sizeof head - 1 && !(n >= 4 && !memcmp(head + n - 4, "\r\n\r\n", 4))) {
            if (read_full(s->fd, head + n, 1) != 0) goto end;
            n++;
        }
        head[n] = 0;
        if (n >= sizeof head - 1) break;
        long blen = header(head, "Content-Length", value, sizeof value) ? atol(value) : 0;
        if (blen < 0 || blen > (1 << 20)) break;
        char *body = malloc((size_t) blen + 1);
        if (!body || read_full(s->fd, body, (size_t) blen) != 0) {
            free(body);
            break;
        }
        body[blen] = 0;
        if (!strncmp(head, "RTSP/1.0 ", 9)) {
            int status = atoi(head + 9);
            if (s->player) call_int(env, s, s->on_connect, status == 200 ? 0 : status);
        } else if (!strncmp(head, "SET_PARAMETER ", 14) && s->player && s->on_bc) {
            jstring action = (*env)->NewStringUTF(env, "set_parameter");
            jstring name = (*env)->NewStringUTF(env, header(head, "X-Name", value, sizeof value) ? value : "");
            jstring json = (*env)->NewStringUTF(env, body);
            (*env)->CallStaticVoidMethod(env, s->cls, s->on_bc, (jlong) (intptr_t) s, action, name, json);
            (*env)->ExceptionClear(env);
            (*env)->DeleteLocalRef(env, action);
            (*env)->DeleteLocalRef(env, name);
            (*env)->DeleteLocalRef(env, json);
        } else if (!strncmp(head, "TEARDOWN ", 9)) {
            free(body);
            break;
        }
        free(body);
    }
end:
    free(buf);
}

/* Sleeps up to ms while the session runs. */
static void nap(session *s, int ms) {
    for (; ms > 0 && s->running; ms -= 50) usleep(50000);
}

static void *session_main(void *arg) {
    session *s = arg;
    JNIEnv *env;
    if ((*s->vm)->AttachCurrentThread(s->vm, (void **) &env, NULL) != JNI_OK) return NULL;
    while (s->running) {
        // the recorder connected in its start and leaves reconnecting to MediaRecorder
        if (s->fd < 0 && (!s->player || open_conn(s) != 0)) {
            if (!s->player) {
                call_int(env, s, s->on_disconnect, -1);
                break;
            }
            nap(s, 1000);
            continue;
        }
        read_loop(env, s);
        close_conn(s);
        if (!s->running) break;
        call_int(env, s, s->on_disconnect, 0);
        if (!s->player) break;
        nap(s, 1000);
    }
    (*s->vm)->DetachCurrentThread(s->vm);
    return NULL;
}

static int start_session(session *s) {
    if (s->started) return 0;
    s->running = 1;
    if (pthread_create(&s->thread, NULL, session_main, s) != 0) {
        s->running = 0;
        return -1;
    }
    s->started = 1;
    return 0;
}

static int stop_session(session *s) {
    if (!s->started) return 0;
    s->running = 0;
    pthread_mutex_lock(&s->lock);
    if (s->fd >= 0) shutdown(s->fd, SHUT_RDWR);
    pthread_mutex_unlock(&s->lock);
    pthread_join(s->thread, NULL);
    s->started = 0;
    close_conn(s);
    return 0;
}

static void release_session(JNIEnv *env, session *s) {
    if (!s) return;
    stop_session(s);
    (*env)->DeleteGlobalRef(env, s->cls);
    pthread_mutex_destroy(&s->lock);
    free(s);
}

/* A video frame: '$', channel, 4-byte length, the bytes. */
static int send_video(JNIEnv *env, session *s, int channel, jbyteArray data, jint len) {
    if (!data || len < 0 || len > (*env)->GetArrayLength(env, data)) return -1;
    unsigned char h[6] = {'$', (unsigned char) channel, (unsigned char) (len >> 24),
                          (unsigned char) (len >> 16), (unsigned char) (len >> 8), (unsigned char) len};
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    int ret = send_msg(s, h, sizeof h, bytes, (size_t) len);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return ret;
}

/* ---- com.brasavia.rtsp.MediaPlayer ---- */

#define PLAYER(name) Java_com_brasavia_rtsp_MediaPlayer_##name

JNIEXPORT jlong JNICALL PLAYER(nativeCreatePlayer)(JNIEnv *env, jclass cls, jobject context, jstring type) {
    char t[16];
    jcopy(env, type, t, sizeof t);
    return (jlong) (intptr_t) new_session(env, cls, 1, t[0] ? t : "tcp");
}

JNIEXPORT void JNICALL PLAYER(nativeReleasePlayer)(JNIEnv *env, jclass cls, jlong id) {
    release_session(env, S(id));
}

JNIEXPORT jboolean JNICALL PLAYER(nativeIsAlive)(JNIEnv *env, jclass cls, jlong id) {
    return S(id)->running && S(id)->fd >= 0;
}

JNIEXPORT jint JNICALL PLAYER(nativeStartPlayer)(JNIEnv *env, jclass cls, jlong id) {
    return start_session(S(id));
}

JNIEXPORT jint JNICALL PLAYER(nativeStopPlayer)(JNIEnv *env, jclass cls, jlong id) {
    return stop_session(S(id));
}

JNIEXPORT jint JNICALL PLAYER(nativeSetAudioAndVideo)(JNIEnv *env, jclass cls, jlong id, jboolean audio, jboolean video) {
    return 0;   /* the stream has video only */
}

JNIEXPORT jint JNICALL PLAYER(nativeSetURL)(JNIEnv *env, jclass cls, jlong id, jstring url) {
    jcopy(env, url, S(id)->url, sizeof S(id)->url);
    return 0;
}

JNIEXPORT jint JNICALL PLAYER(nativeSetData)(JNIEnv *env, jclass cls, jlong id, jstring uid, jstring name, jstring role) {
    char u[160], n[160], r[64];
    jcopy(env, uid, u, sizeof u);
    jcopy(env, name, n, sizeof n);
    jcopy(env, role, r, sizeof r);
    snprintf(S(id)->user, sizeof S(id)->user, "%s;%s;%s", u, n, r);
    return 0;
}

JNIEXPORT jint JNICALL PLAYER(nativeGetVideoLostRate)(JNIEnv *env, jclass cls, jlong id) {
    return 0;
}

JNIEXPORT jint JNICALL PLAYER(nativeSetMutliAddress)(JNIEnv *env, jclass cls, jlong id, jstring ip, jint port) {
    session *s = S(id);
    char a[64];
    size_t n = strlen(s->multicast);
    jcopy(env, ip, a, sizeof a);
    snprintf(s->multicast + n, sizeof s->multicast - n, "%s%s:%d", n ? "," : "", a, (int) port);
    return 0;
}

JNIEXPORT jint JNICALL PLAYER(nativeSendTcpRTP)(JNIEnv *env, jclass cls, jlong id, jbyteArray bytes, jint len) {
    return send_video(env, S(id), 0, bytes, len);
}

/* ---- com.brasavia.rtsp.MediaRecorder ---- */

#define RECORDER(name) Java_com_brasavia_rtsp_MediaRecorder_##name

JNIEXPORT jlong JNICALL RECORDER(nativeCreateRecorder)(JNIEnv *env, jclass cls, jobject context) {
    return (jlong) (intptr_t) new_session(env, cls, 0, "tcp");
}

JNIEXPORT void JNICALL RECORDER(nativeReleaseRecorder)(JNIEnv *env, jclass cls, jlong id) {
    release_session(env, S(id));
}

JNIEXPORT jint JNICALL RECORDER(nativeSetURL)(JNIEnv *env, jclass cls, jlong id, jstring url) {
    return PLAYER(nativeSetURL)(env, cls, id, url);
}

JNIEXPORT jint JNICALL RECORDER(nativeSetData)(JNIEnv *env, jclass cls, jlong id, jstring uid, jstring name, jstring role) {
    return PLAYER(nativeSetData)(env, cls, id, uid, name, role);
}

/* Connects here, so that what is sent right after start goes out; 0 when connected. */
JNIEXPORT jint JNICALL RECORDER(nativeStartRecorder)(JNIEnv *env, jclass cls, jlong id) {
    session *s = S(id);
    int ret = s->started || s->fd >= 0 ? 0 : open_conn(s);
    return start_session(s) == 0 ? ret : -1;
}

JNIEXPORT jint JNICALL RECORDER(nativeStopRecorder)(JNIEnv *env, jclass cls, jlong id) {
    return stop_session(S(id));
}

JNIEXPORT jint JNICALL RECORDER(nativeSendStopRecorder)(JNIEnv *env, jclass cls, jlong id) {
    session *s = S(id);
    char head[700];
    int len = snprintf(head, sizeof head, "TEARDOWN %s RTSP/1.0\r\nCSeq: %d\r\n\r\n", s->url, ++s->cseq);
    return send_msg(s, head, (size_t) len, NULL, 0);
}

JNIEXPORT jint JNICALL RECORDER(nativeSendSetParameter)(JNIEnv *env, jclass cls, jlong id, jint type,
                                                        jstring name, jstring json, jstring to) {
    session *s = S(id);
    char n[128], t[128], head[1000];
    jcopy(env, name, n, sizeof n);
    jcopy(env, to, t, sizeof t);
    const char *body = json ? (*env)->GetStringUTFChars(env, json, NULL) : NULL;
    size_t blen = body ? strlen(body) : 0;
    int len = snprintf(head, sizeof head, "SET_PARAMETER %s RTSP/1.0\r\nCSeq: %d\r\nX-Type: %d\r\nX-Name: %s\r\n"
            "X-To: %s\r\nContent-Length: %zu\r\n\r\n", s->url, ++s->cseq, (int) type, n, t, blen);
    int ret = send_msg(s, head, (size_t) len, body, blen);
    if (body) (*env)->ReleaseStringUTFChars(env, json, body);
    return ret;
}

JNIEXPORT jint JNICALL RECORDER(nativeSendVideoData)(JNIEnv *env, jclass cls, jlong id, jint channel,
                                                     jbyteArray data, jint len, jlong timestamp) {
    return send_video(env, S(id), channel, data, len);
}

/* ---- com.brasavia.screenrecorder.X264Encoder: the grey-mosaic IDR encoder ---- */

#define QP 28   /* at QP 28 one luma DC level is exactly one sample step: residual = level */

typedef struct {
    unsigned char *p;
    int cap, n, zeros, bits, over;
    unsigned acc;
} bitwriter;

static void emit(bitwriter *w, int b) {
    if (w->n < w->cap) w->p[w->n] = (unsigned char) b;
    else w->over = 1;
    w->n++;
}

/* A payload byte, with an emulation prevention byte after two zero bytes. */
static void put_byte(bitwriter *w, int b) {
    if (w->zeros >= 2 && b <= 3) {
        emit(w, 3);
        w->zeros = 0;
    }
    emit(w, b);
    w->zeros = b == 0 ? w->zeros + 1 : 0;
}

static void put_bits(bitwriter *w, unsigned v, int n) {
    while (n-- > 0) {
        w->acc = w->acc << 1 | (v >> n & 1);
        if (++w->bits == 8) {
            put_byte(w, (int) (w->acc & 0xff));
            w->acc = 0;
            w->bits = 0;
        }
    }
}

static void put_ue(bitwriter *w, unsigned v) {
    int len = 0;
    for (unsigned t = v + 1; t; t >>= 1) len++;
    put_bits(w, 0, len - 1);
    put_bits(w, v + 1, len);
}

static void put_se(bitwriter *w, int v) {
    put_ue(w, v > 0 ? 2u * v - 1 : -2u * v);
}

static void nal_start(bitwriter *w, int header) {
    emit(w, 0); emit(w, 0); emit(w, 0); emit(w, 1);
    emit(w, header);
    w->zeros = 0;
}

static void nal_end(bitwriter *w) {
    put_bits(w, 1, 1);
    while (w->bits) put_bits(w, 0, 1);
}

/* One IDR picture of the ARGB pixels into out; the byte count, or -1 when out is too small. */
static int encode_picture(const jint *argb, int width, int height, unsigned idr_id, unsigned char *out, int cap) {
    int mbw = (width + 15) / 16, mbh = (height + 15) / 16;
    long *sum = calloc((size_t) mbw * mbh, sizeof *sum);
    int *count = calloc((size_t) mbw * mbh, sizeof *count);
    unsigned char *rec = malloc((size_t) mbw * mbh);
    if (!sum || !count || !rec) {
        free(sum); free(count); free(rec);
        return -1;
    }
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            unsigned v = (unsigned) argb[y * width + x];
            int r = v >> 16 & 255, g = v >> 8 & 255, b = v & 255;
            int mb = y / 16 * mbw + x / 16;
            sum[mb] += ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;   /* BT.601 luma */
            count[mb]++;
        }
    }
    bitwriter w = {out, cap, 0, 0, 0, 0, 0};

    nal_start(&w, 0x67);                /* SPS */
    put_bits(&w, 66, 8);                /* profile_idc: Baseline */
    put_bits(&w, 0xC0, 8);              /* constraint_set0/1 */
    put_bits(&w, 40, 8);                /* level_idc 4.0 */
    put_ue(&w, 0);                      /* seq_parameter_set_id */
    put_ue(&w, 0);                      /* log2_max_frame_num_minus4 */
    put_ue(&w, 2);                      /* pic_order_cnt_type: output in decoding order */
    put_ue(&w, 1);                      /* max_num_ref_frames */
    put_bits(&w, 0, 1);                 /* gaps_in_frame_num_value_allowed_flag */
    put_ue(&w, (unsigned) mbw - 1);
    put_ue(&w, (unsigned) mbh - 1);
    put_bits(&w, 1, 1);                 /* frame_mbs_only_flag */
    put_bits(&w, 1, 1);                 /* direct_8x8_inference_flag */
    int crop = mbw * 16 != width || mbh * 16 != height;
    put_bits(&w, (unsigned) crop, 1);   /* frame_cropping_flag, in 2-sample units */
    if (crop) {
        put_ue(&w, 0);
        put_ue(&w, (unsigned) (mbw * 16 - width) / 2);
        put_ue(&w, 0);
        put_ue(&w, (unsigned) (mbh * 16 - height) / 2);
    }
    put_bits(&w, 0, 1);                 /* vui_parameters_present_flag */
    nal_end(&w);

    nal_start(&w, 0x68);                /* PPS */
    put_ue(&w, 0);                      /* pic_parameter_set_id */
    put_ue(&w, 0);                      /* seq_parameter_set_id */
    put_bits(&w, 0, 2);                 /* CAVLC, no bottom_field_pic_order_in_frame_present */
    put_ue(&w, 0);                      /* num_slice_groups_minus1 */
    put_ue(&w, 0);                      /* num_ref_idx_l0_default_active_minus1 */
    put_ue(&w, 0);                      /* num_ref_idx_l1_default_active_minus1 */
    put_bits(&w, 0, 3);                 /* weighted_pred_flag, weighted_bipred_idc */
    put_se(&w, QP - 26);                /* pic_init_qp_minus26 */
    put_se(&w, 0);                      /* pic_init_qs_minus26 */
    put_se(&w, 0);                      /* chroma_qp_index_offset */
    put_bits(&w, 0, 3);                 /* deblocking control, constrained intra, redundant_pic_cnt */
    nal_end(&w);

    nal_start(&w, 0x65);                /* IDR slice, nal_ref_idc 3 */
    put_ue(&w, 0);                      /* first_mb_in_slice */
    put_ue(&w, 7);                      /* slice_type: I */
    put_ue(&w, 0);                      /* pic_parameter_set_id */
    put_bits(&w, 0, 4);                 /* frame_num */
    put_ue(&w, idr_id & 0xffff);        /* idr_pic_id: differs between consecutive IDR pictures */
    put_bits(&w, 0, 2);                 /* no_output_of_prior_pics_flag, long_term_reference_flag */
    put_se(&w, 0);                      /* slice_qp_delta */
    for (int my = 0; my < mbh; my++) {
        for (int mx = 0; mx < mbw; mx++) {
            int mb = my * mbw + mx;
            int target = (int) ((sum[mb] + count[mb] / 2) / count[mb]);
            /* Intra_16x16 DC prediction from the flat neighbours already made */
            int pred = mx && my ? (rec[mb - 1] + rec[mb - mbw] + 1) >> 1
                     : mx ? rec[mb - 1] : my ? rec[mb - mbw] : 128;
            int level = target - pred;
            put_ue(&w, 3);              /* mb_type I_16x16_2_0_0: DC prediction, no AC, no chroma */
            put_ue(&w, 0);              /* intra_chroma_pred_mode: DC (grey) */
            put_se(&w, 0);              /* mb_qp_delta */
            /* Intra16x16DCLevel, nC = 0: one coefficient at scan position 0, or none */
            if (level == 0) {
                put_bits(&w, 1, 1);     /* coeff_token: TotalCoeff 0 */
            } else if (level == 1 || level == -1) {
                put_bits(&w, 1, 2);     /* coeff_token: TotalCoeff 1, TrailingOnes 1 */
                put_bits(&w, level < 0, 1);
                put_bits(&w, 1, 1);     /* total_zeros 0 */
            } else {
                put_bits(&w, 5, 6);     /* coeff_token: TotalCoeff 1, TrailingOnes 0 */
                /* levelCode, less 2 for the first level when TrailingOnes < 3 */
                int code = (level > 0 ? 2 * level - 2 : -2 * level - 1) - 2;
                if (code < 14) {
                    put_bits(&w, 1, code + 1);              /* level_prefix */
                } else if (code < 30) {
                    put_bits(&w, 1, 15);
                    put_bits(&w, (unsigned) code - 14, 4);  /* level_suffix */
                } else {
                    put_bits(&w, 1, 16);
                    put_bits(&w, (unsigned) code - 30, 12);
                }
                put_bits(&w, 1, 1);     /* total_zeros 0 */
            }
            rec[mb] = (unsigned char) target;
        }
    }
    nal_end(&w);
    free(sum); free(count); free(rec);
    return w.over ? -1 : w.n;
}

typedef struct {
    unsigned frames;
} encoder;

#define ENCODER(name) Java_com_brasavia_screenrecorder_X264Encoder_##name

JNIEXPORT jlong JNICALL ENCODER(nativeCreateEncoder)(JNIEnv *env, jclass cls, jobject context) {
    return (jlong) (intptr_t) calloc(1, sizeof(encoder));
}

JNIEXPORT void JNICALL ENCODER(nativeReleaseEncoder)(JNIEnv *env, jclass cls, jlong id) {
    free((encoder *) (intptr_t) id);
}

/* Encodes width x height ARGB pixels (0xAARRGGBB) into outData; the byte count, or -1. */
JNIEXPORT jint JNICALL ENCODER(nativeEncodeARGBData)(JNIEnv *env, jclass cls, jlong id, jintArray rgb, jint lens,
                                                     jint width, jint height, jbyteArray outData, jint outsize) {
    encoder *e = (encoder *) (intptr_t) id;
    if (!e || !rgb || !outData || width <= 0 || height <= 0 || (long) width * height > lens
        || lens > (*env)->GetArrayLength(env, rgb) || outsize > (*env)->GetArrayLength(env, outData)) {
        return -1;
    }
    unsigned char *out = malloc(outsize > 0 ? (size_t) outsize : 1);
    jint *pixels = (*env)->GetIntArrayElements(env, rgb, NULL);
    int n = out && pixels ? encode_picture(pixels, width, height, e->frames++, out, outsize) : -1;
    if (pixels) (*env)->ReleaseIntArrayElements(env, rgb, pixels, JNI_ABORT);
    if (n > 0) (*env)->SetByteArrayRegion(env, outData, 0, n, (const jbyte *) out);
    free(out);
    return n;
}
