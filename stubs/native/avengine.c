/*
 * Stand-in for the closed native video engine (libavframework.so and libavengine.so are both built
 * from this file): no renderer, no decoder, no encoder. It keeps the composition's segment table,
 * reads durations and video sizes from the media files' headers (MP4/MOV/M4A boxes, WAV, MP3),
 * hands out one-colour RGB_565 thumbnails and frames, runs a playback clock on a thread,
 * "exports" a text listing of the composition to the file Java names and reports the edits it
 * receives (segment properties, ranges, transitions, final seeks) through handleMessageFromJNI.
 */
#include <errno.h>
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/types.h>
#include <time.h>
#include <unistd.h>

#define FN(type, name) JNIEXPORT type JNICALL Java_com_mirelia_android_cutecut_MainActivity_##name
#define MAX_THUMBNAILS 16
#define GREY_LO 0x10 /* RGB_565 0x8410, stored little-endian */
#define GREY_HI 0x84

typedef struct {
    int id;
    char kind;               /* 'V' video, 'A' audio, 'I' image, 'T' text */
    char *path;              /* media file, or the text of a text segment */
    float start, range, trimStart, trimDur;
    double dur;              /* length of the media track in seconds */
    int w, h, rot, thumbH;
} Seg;

typedef struct { int hasV, hasA, w, h, rot; double vdur, adur, mdur; } Media;
typedef struct { char type[4]; double dur; int w, h, rot; } Trak;

static JavaVM *jvm;
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static jobject act;          /* global ref to the bound activity */
static jmethodID midLoad, midExport, midStatus, midProgress, midMessage;
static Seg *segs;
static int nsegs, capsegs;
static double curTime;
static int playing, playerOn, exportOn, cancelExport;
static pthread_t player, exporter;
static char *exportPath, *exportText;

/* ---------- media headers ---------- */

static uint32_t be32(const unsigned char *p) { return (uint32_t)p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3]; }
static uint64_t be64(const unsigned char *p) { return (uint64_t)be32(p) << 32 | be32(p + 4); }
static uint32_t le32(const unsigned char *p) { return (uint32_t)p[3] << 24 | p[2] << 16 | p[1] << 8 | p[0]; }

/* duration in seconds of an mvhd/mdhd body (version 0 or 1) */
static double boxTime(const unsigned char *b, size_t n)
{
    if (b[0] == 1 && n >= 32) return be32(b + 20) ? (double)be64(b + 24) / be32(b + 20) : 0;
    if (b[0] == 0 && n >= 20) return be32(b + 12) ? (double)be32(b + 16) / be32(b + 12) : 0;
    return 0;
}

static void mp4Walk(const unsigned char *p, size_t n, Media *m, Trak *t)
{
    while (n >= 8) {
        uint64_t sz = be32(p);
        size_t hd = 8;
        if (sz == 1 && n >= 16) { sz = be64(p + 8); hd = 16; }
        else if (sz == 0) sz = n;
        if (sz < hd || sz > n) return;
        const unsigned char *b = p + hd, *type = p + 4;
        size_t bn = (size_t)sz - hd;
        if (!memcmp(type, "trak", 4)) {
            Trak k;
            memset(&k, 0, sizeof k);
            mp4Walk(b, bn, m, &k);
            int vid = k.type[0] ? !memcmp(k.type, "vide", 4) : k.w > 0;
            int aud = k.type[0] ? !memcmp(k.type, "soun", 4) : !vid;
            if (vid && !m->hasV) {
                m->hasV = 1; m->vdur = k.dur; m->rot = k.rot;
                m->w = k.rot % 180 ? k.h : k.w;
                m->h = k.rot % 180 ? k.w : k.h;
            } else if (aud && !m->hasA) {
                m->hasA = 1; m->adur = k.dur;
            }
        } else if (!memcmp(type, "mvhd", 4) && bn >= 4) {
            m->mdur = boxTime(b, bn);
        } else if (t && !memcmp(type, "mdia", 4)) {
            mp4Walk(b, bn, m, t);
        } else if (t && !memcmp(type, "mdhd", 4) && bn >= 4) {
            t->dur = boxTime(b, bn);
        } else if (t && !memcmp(type, "hdlr", 4) && bn >= 12) {
            memcpy(t->type, b + 8, 4);
        } else if (t && !memcmp(type, "tkhd", 4) && bn >= 4) {
            size_t mx = b[0] == 1 ? 52 : 40; /* matrix offset; width/height follow it */
            if (bn >= mx + 44) {
                int32_t a = (int32_t)be32(b + mx), c = (int32_t)be32(b + mx + 4);
                t->rot = a == 0 ? (c > 0 ? 90 : 270) : a < 0 ? 180 : 0;
                t->w = be32(b + mx + 36) >> 16;
                t->h = be32(b + mx + 40) >> 16;
            }
        }
        p += sz;
        n -= sz;
    }
}

static int probeMp4(FILE *f, off_t size, Media *m)
{
    unsigned char h[16];
    off_t pos = 0;
    while (fseeko(f, pos, SEEK_SET) == 0 && fread(h, 1, 8, f) == 8) {
        uint64_t sz = be32(h);
        unsigned hd = 8;
        if (sz == 1) {
            if (fread(h + 8, 1, 8, f) != 8) break;
            sz = be64(h + 8);
            hd = 16;
        } else if (sz == 0) {
            sz = size - pos;
        }
        if (sz < hd) break;
        if (!memcmp(h + 4, "moov", 4)) {
            size_t n = (size_t)sz - hd;
            unsigned char *b = n <= (64u << 20) ? malloc(n) : NULL;
            if (!b || fread(b, 1, n, f) != n) { free(b); return -1; }
            mp4Walk(b, n, m, NULL);
            free(b);
            if (m->vdur <= 0) m->vdur = m->mdur;
            if (m->adur <= 0) m->adur = m->mdur;
            return 0;
        }
        pos += sz;
    }
    return -1;
}

static int probeWav(FILE *f, off_t size, Media *m)
{
    unsigned char c[16];
    off_t pos = 12;
    uint32_t byteRate = 0;
    while (fseeko(f, pos, SEEK_SET) == 0 && fread(c, 1, 8, f) == 8) {
        uint32_t n = le32(c + 4);
        if (!memcmp(c, "fmt ", 4) && fread(c, 1, 16, f) == 16) {
            byteRate = le32(c + 8);
        } else if (!memcmp(c, "data", 4)) {
            if (!byteRate) return -1;
            if (n == 0 || n > size - pos - 8) n = (uint32_t)(size - pos - 8); /* streamed or truncated */
            m->hasA = 1;
            m->adur = (double)n / byteRate;
            return 0;
        }
        pos += 8 + (off_t)n + (n & 1);
    }
    return -1;
}

/* length in bytes of the MPEG audio frame whose header is at p (0 = no frame), and its samples/rate */
static int mp3Frame(const unsigned char *p, int *spf, int *rate)
{
    static const short kbps[5][15] = {
        {0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448}, /* MPEG1 layer I */
        {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},    /* MPEG1 layer II */
        {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},     /* MPEG1 layer III */
        {0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},    /* MPEG2/2.5 layer I */
        {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};        /* MPEG2/2.5 layer II, III */
    static const int rates[3] = {44100, 48000, 32000};
    int ver = (p[1] >> 3) & 3, layer = 4 - ((p[1] >> 1) & 3), bi = p[2] >> 4, si = (p[2] >> 2) & 3, pad = (p[2] >> 1) & 1;
    if (p[0] != 0xFF || (p[1] & 0xE0) != 0xE0 || ver == 1 || layer == 4 || bi == 0 || bi == 15 || si == 3) return 0;
    int br = kbps[ver == 3 ? layer - 1 : layer == 1 ? 3 : 4][bi];
    *rate = rates[si] >> (ver == 3 ? 0 : ver == 2 ? 1 : 2);
    if (layer == 1) { *spf = 384; return (12000 * br / *rate + pad) * 4; }
    *spf = layer == 3 && ver != 3 ? 576 : 1152;
    return *spf / 8 * 1000 * br / *rate + pad;
}

static int probeMp3(FILE *f, off_t size, Media *m)
{
    unsigned char *p = size > 0 && size <= (1 << 30) ? malloc((size_t)size) : NULL;
    if (!p || fseeko(f, 0, SEEK_SET) || fread(p, 1, (size_t)size, f) != (size_t)size) { free(p); return -1; }
    size_t n = (size_t)size, pos = 0, end;
    int spf, rate, spf2, rate2, len = 0, found = 0;
    if (n >= 10 && !memcmp(p, "ID3", 3))
        pos = 10 + (size_t)((p[6] & 127) << 21 | (p[7] & 127) << 14 | (p[8] & 127) << 7 | (p[9] & 127)) + (p[5] & 0x10 ? 10 : 0);
    /* the first frame is where two valid frame headers follow each other */
    for (end = pos + 65536; pos < end && pos + 4 <= n; pos++)
        if ((len = mp3Frame(p + pos, &spf, &rate)) && pos + len + 4 <= n && mp3Frame(p + pos + len, &spf2, &rate2)) {
            found = 1;
            break;
        }
    if (found) {
        double d = 0;
        int mono = (p[pos + 3] >> 6) == 3, v1 = ((p[pos + 1] >> 3) & 3) == 3;
        size_t x = pos + 4 + (v1 ? (mono ? 17 : 32) : (mono ? 9 : 17)); /* Xing/Info after the side info */
        if (x + 12 <= n && (!memcmp(p + x, "Xing", 4) || !memcmp(p + x, "Info", 4)) && (be32(p + x + 4) & 1)) {
            d = (double)be32(p + x + 8) * spf / rate;
        } else if (pos + 54 <= n && !memcmp(p + pos + 36, "VBRI", 4)) {
            d = (double)be32(p + pos + 50) * spf / rate;
        } else {
            while (pos + 4 <= n && (len = mp3Frame(p + pos, &spf, &rate)) > 0) {
                d += (double)spf / rate;
                pos += len;
            }
        }
        m->hasA = 1;
        m->adur = d;
    }
    free(p);
    return found ? 0 : -1;
}

/* 0 when path is a readable MP4/MOV/M4A, WAV or MP3 file; m then holds its tracks */
static int probe(const char *path, Media *m)
{
    static const char *boxes[] = {"ftyp", "moov", "mdat", "free", "skip", "wide"};
    unsigned char h[12];
    int r = -1;
    memset(m, 0, sizeof *m);
    FILE *f = path ? fopen(path, "rb") : NULL;
    if (!f) return -1;
    size_t got = fread(h, 1, sizeof h, f);
    fseeko(f, 0, SEEK_END);
    off_t size = ftello(f);
    if (got == 12 && !memcmp(h, "RIFF", 4) && !memcmp(h + 8, "WAVE", 4)) {
        r = probeWav(f, size, m);
    } else {
        unsigned i = 0;
        while (got >= 8 && i < sizeof boxes / sizeof *boxes && memcmp(h + 4, boxes[i], 4)) i++;
        r = got < 8 ? -1 : i < sizeof boxes / sizeof *boxes ? probeMp4(f, size, m) : probeMp3(f, size, m);
    }
    fclose(f);
    return r;
}

/* ---------- state and callbacks ---------- */

static char *jstr(JNIEnv *e, jstring s)
{
    if (!s) return NULL;
    const char *c = (*e)->GetStringUTFChars(e, s, NULL);
    char *r = c ? strdup(c) : NULL;
    if (c) (*e)->ReleaseStringUTFChars(e, s, c);
    return r;
}

static void cb(JNIEnv *e, jmethodID mid, ...)
{
    pthread_mutex_lock(&mu);
    jobject o = act ? (*e)->NewLocalRef(e, act) : NULL;
    pthread_mutex_unlock(&mu);
    if (!o || !mid) return;
    va_list a;
    va_start(a, mid);
    (*e)->CallVoidMethodV(e, o, mid, a);
    va_end(a);
    if ((*e)->ExceptionCheck(e)) { (*e)->ExceptionDescribe(e); (*e)->ExceptionClear(e); }
    (*e)->DeleteLocalRef(e, o);
}

/* reports an edit the composition received to the app's message log (handleMessageFromJNI) */
static void note(JNIEnv *e, const char *fmt, ...)
{
    char buf[256];
    va_list a;
    va_start(a, fmt);
    vsnprintf(buf, sizeof buf, fmt, a);
    va_end(a);
    jstring s = (*e)->NewStringUTF(e, buf);
    if (s) { cb(e, midMessage, s); (*e)->DeleteLocalRef(e, s); }
}

static int bound(JNIEnv *e, jobject o)
{
    pthread_mutex_lock(&mu);
    int r = act && (*e)->IsSameObject(e, act, o);
    pthread_mutex_unlock(&mu);
    return r;
}

static Seg *find(int id) /* lock held */
{
    for (int i = 0; id && i < nsegs; i++)
        if (segs[i].id == id) return &segs[i];
    return NULL;
}

static void clearSegs(void) /* lock held */
{
    for (int i = 0; i < nsegs; i++) free(segs[i].path);
    nsegs = 0;
    curTime = 0;
}

static void put(Seg s)
{
    pthread_mutex_lock(&mu);
    Seg *old = find(s.id);
    if (!old && nsegs == capsegs) {
        capsegs = capsegs ? capsegs * 2 : 32;
        segs = realloc(segs, capsegs * sizeof *segs);
    }
    if (old) free(old->path);
    *(old ? old : &segs[nsegs++]) = s;
    pthread_mutex_unlock(&mu);
}

static double segLen(const Seg *s) /* timeline length */
{
    return s->range > 0 ? s->range : s->trimDur > 0 ? s->trimDur : s->dur - s->trimStart;
}

static double projectDuration(void) /* lock held */
{
    double d = 0;
    for (int i = 0; i < nsegs; i++)
        if (segs[i].start + segLen(&segs[i]) > d) d = segs[i].start + segLen(&segs[i]);
    return d;
}

static jmethodID method(JNIEnv *e, jclass c, const char *name, const char *sig)
{
    jmethodID m = (*e)->GetMethodID(e, c, name, sig);
    if (!m) (*e)->ExceptionClear(e);
    return m;
}

/* ---------- playback clock ---------- */

static double now(void)
{
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec + t.tv_nsec / 1e9;
}

static void *playerMain(void *arg)
{
    JNIEnv *e;
    (void)arg;
    (*jvm)->AttachCurrentThread(jvm, (void **)&e, NULL);
    cb(e, midStatus, 1);
    double last = now();
    for (;;) {
        usleep(40000);
        pthread_mutex_lock(&mu);
        double t = now(), dur = projectDuration();
        int run = playing, end = 0;
        if (run) {
            curTime += t - last;
            if ((end = curTime >= dur)) { curTime = dur; playing = 0; }
        }
        last = t;
        t = curTime;
        pthread_mutex_unlock(&mu);
        if (!run) break;
        cb(e, midProgress, t, dur);
        if (end) { cb(e, midStatus, 0); cb(e, midStatus, 3); break; }
    }
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

static int stopPlayer(void) /* returns whether it was playing */
{
    pthread_mutex_lock(&mu);
    int was = playing, on = playerOn;
    playing = playerOn = 0;
    pthread_mutex_unlock(&mu);
    if (on) pthread_join(player, NULL);
    return was;
}

/* ---------- export ---------- */

static void *exportMain(void *arg)
{
    JNIEnv *e;
    int steps = 20, cancelled = 0, code;
    (void)arg;
    (*jvm)->AttachCurrentThread(jvm, (void **)&e, NULL);
    FILE *f = fopen(exportPath, "w");
    code = f ? 0 : errno;
    for (int i = 1; f && i <= steps && !cancelled; i++) {
        usleep(250000); /* 5 s in all, time enough to cancel it */
        pthread_mutex_lock(&mu);
        cancelled = cancelExport;
        pthread_mutex_unlock(&mu);
        if (!cancelled) cb(e, midExport, 0, (double)i / steps);
    }
    if (f && cancelled) {
        fclose(f);
        remove(exportPath);
        code = -1;
    } else if (f) {
        fputs(exportText, f);
        code = fclose(f) ? errno : 0;
    }
    cb(e, midExport, 1, (double)code);
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

static void stopExport(int cancel)
{
    pthread_mutex_lock(&mu);
    int on = exportOn;
    cancelExport |= cancel;
    exportOn = 0;
    pthread_mutex_unlock(&mu);
    if (on) pthread_join(exporter, NULL);
    free(exportPath);
    free(exportText);
    exportPath = exportText = NULL;
}

static int byStart(const void *a, const void *b)
{
    const Seg *x = a, *y = b;
    return x->start < y->start ? -1 : x->start > y->start ? 1 : x->id - y->id;
}

/* ---------- lifecycle ---------- */

FN(jint, jniInitAVFramework)(JNIEnv *e, jobject o) { return 0; }

FN(void, jniUninitAVFramework)(JNIEnv *e, jobject o) {}

FN(jint, jniInitAVEngine)(JNIEnv *e, jobject o)
{
    stopPlayer();
    stopExport(1);
    jclass c = (*e)->GetObjectClass(e, o);
    jobject g = (*e)->NewGlobalRef(e, o);
    pthread_mutex_lock(&mu);
    jobject old = act;
    act = g;
    midLoad = method(e, c, "nativeUpdateLoadStatus", "(IIII)V");
    midExport = method(e, c, "nativeUpdateExportingProgress", "(ID)V");
    midStatus = method(e, c, "nativeUpdateStatus", "(I)V");
    midProgress = method(e, c, "nativeUpdateProgress", "(DD)V");
    midMessage = method(e, c, "handleMessageFromJNI", "(Ljava/lang/String;)V");
    clearSegs();
    pthread_mutex_unlock(&mu);
    if (old) (*e)->DeleteGlobalRef(e, old);
    return 0;
}

FN(void, jniUninitAVEngine)(JNIEnv *e, jobject o)
{
    if (!bound(e, o)) return;
    stopPlayer();
    stopExport(1);
    pthread_mutex_lock(&mu);
    jobject g = act;
    act = NULL;
    clearSegs();
    pthread_mutex_unlock(&mu);
    (*e)->DeleteGlobalRef(e, g);
}

FN(jint, jniInitGLContext)(JNIEnv *e, jobject o, jint w, jint h, jfloat t) { return 0; }
FN(void, jniChangeGLContextSize)(JNIEnv *e, jobject o, jint w, jint h) {}
FN(jint, jniUninitGLContext)(JNIEnv *e, jobject o) { return 0; }

/* ---------- composition ---------- */

static jstring convert(JNIEnv *e)
{
    return (*e)->NewStringUTF(e, "Projects in the iOS format cannot be converted.");
}

FN(jstring, jniConvertProject)(JNIEnv *e, jobject o, jstring src, jstring dst) { return convert(e); }
FN(jstring, jniConvertProperties)(JNIEnv *e, jobject o, jstring src, jstring dst) { return convert(e); }

FN(jint, jniNewComposition)(JNIEnv *e, jobject o, jint w, jint h, jfloatArray bg)
{
    pthread_mutex_lock(&mu);
    clearSegs();
    pthread_mutex_unlock(&mu);
    return 0;
}

FN(void, jniDeleteComposition)(JNIEnv *e, jobject o)
{
    if (!bound(e, o)) return;
    stopPlayer();
    pthread_mutex_lock(&mu);
    clearSegs();
    pthread_mutex_unlock(&mu);
}

FN(jint, jniAddLogoSegment)(JNIEnv *e, jobject o, jstring name) { return 0; }
FN(void, jniRemoveLogoSegment)(JNIEnv *e, jobject o) {}
FN(void, jniChangeCompositionSize)(JNIEnv *e, jobject o, jint w, jint h) {}
FN(void, jniChangeBackgroundColor)(JNIEnv *e, jobject o, jfloatArray c) {}
FN(void, jniUpdateDuration)(JNIEnv *e, jobject o) {}
FN(void, jniRearrangeVisualSegments)(JNIEnv *e, jobject o, jintArray ids, jint count)
{
    char buf[200] = "jniRearrangeVisualSegments";
    jint id;
    for (jint i = 0; i < count && strlen(buf) < sizeof buf - 12; i++) {
        (*e)->GetIntArrayRegion(e, ids, i, 1, &id);
        sprintf(buf + strlen(buf), " %d", id);
    }
    note(e, "%s", buf);
}

FN(void, jniRefresh)(JNIEnv *e, jobject o)
{
    pthread_mutex_lock(&mu);
    double t = curTime, dur = projectDuration();
    pthread_mutex_unlock(&mu);
    cb(e, midProgress, t, dur);
}

/* ---------- segments ---------- */

FN(jint, jniAddVideoSegment)(JNIEnv *e, jobject o, jint id, jstring path, jfloat start, jfloat trimStart,
                             jfloat trimDur, jint thumbH, jboolean softwareDecode)
{
    Media m;
    Seg s = {id, 'V', jstr(e, path), start, 0, trimStart, trimDur, 0, 0, 0, 0, 0};
    int ok = probe(s.path, &m) == 0 && m.hasV;
    s.dur = m.vdur; s.w = m.w; s.h = m.h; s.rot = m.rot; s.thumbH = thumbH;
    if (!id) { free(s.path); return 0; }
    put(s);
    cb(e, midLoad, id, ok ? 0 : -1, 0, 0);
    return id;
}

FN(jint, jniAddAudioSegment)(JNIEnv *e, jobject o, jint id, jstring path, jfloat start, jfloat trimStart, jfloat trimDur)
{
    Media m;
    Seg s = {id, 'A', jstr(e, path), start, 0, trimStart, trimDur, 0, 0, 0, 0, 0};
    int ok = probe(s.path, &m) == 0 && m.hasA;
    s.dur = m.adur;
    if (!id) { free(s.path); return 0; }
    put(s);
    cb(e, midLoad, id, ok ? 0 : -1, 0, 0);
    return id;
}

FN(jint, jniAddImageSegment)(JNIEnv *e, jobject o, jint id, jstring path, jboolean gif, jfloat start, jfloat range)
{
    Seg s = {id, 'I', jstr(e, path), start, range, 0, 0, 0, 0, 0, 0, 0};
    if (id) put(s); else free(s.path);
    return id;
}

FN(jint, jniAddTextSegment)(JNIEnv *e, jobject o, jint id, jstring text, jfloat start, jfloat range)
{
    Seg s = {id, 'T', jstr(e, text), start, range, 0, 0, 0, 0, 0, 0, 0};
    if (id) put(s); else free(s.path);
    return id;
}

FN(void, jniRemoveSegment)(JNIEnv *e, jobject o, jint id)
{
    pthread_mutex_lock(&mu);
    Seg *s = find(id);
    if (s) { free(s->path); *s = segs[--nsegs]; }
    pthread_mutex_unlock(&mu);
    note(e, "jniRemoveSegment %d", id);
}

FN(jboolean, jniSegmentExists)(JNIEnv *e, jobject o, jint id) { return JNI_TRUE; }

#define SETTER(name, field) \
    FN(void, name)(JNIEnv *e, jobject o, jint id, jfloat v) \
    { pthread_mutex_lock(&mu); Seg *s = find(id); if (s) s->field = v; pthread_mutex_unlock(&mu); note(e, #name " %d %g", id, v); }
SETTER(jniSetSegmentRangeStart, start)
SETTER(jniSetSegmentRangeDuration, range)
SETTER(jniSetSegmentTrimStart, trimStart)
SETTER(jniSetSegmentTrimDuration, trimDur)

FN(void, jniSetTextSegmentText)(JNIEnv *e, jobject o, jint id, jstring text)
{
    char *t = jstr(e, text);
    pthread_mutex_lock(&mu);
    Seg *s = find(id);
    if (s && s->kind == 'T') { free(s->path); s->path = t; t = NULL; }
    pthread_mutex_unlock(&mu);
    free(t);
}

FN(void, jniSetSegmentEnabled)(JNIEnv *e, jobject o, jint id, jboolean on) {}
FN(void, jniSetSegmentProperty)(JNIEnv *e, jobject o, jint id, jint prop, jfloat a, jfloat b, jfloat c, jfloat d)
{
    note(e, "jniSetSegmentProperty %d %d %g %g %g %g", id, prop, a, b, c, d);
}
FN(void, jniSetTextSegmentFontName)(JNIEnv *e, jobject o, jint id, jstring font) {}
FN(void, jniAddSegmentTransition)(JNIEnv *e, jobject o, jint id, jint t, jfloat start, jfloat dur, jint easing)
{
    note(e, "jniAddSegmentTransition %d %d %g %g %d", id, t, start, dur, easing);
}
FN(void, jniRemoveSegmentTransition)(JNIEnv *e, jobject o, jint id, jint t) { note(e, "jniRemoveSegmentTransition %d %d", id, t); }
FN(void, jniRemoveAllSegmentTransitions)(JNIEnv *e, jobject o, jint id) { note(e, "jniRemoveAllSegmentTransitions %d", id); }
FN(void, jniChangeSegmentTransitionId)(JNIEnv *e, jobject o, jint id, jint from, jint to) {}
FN(void, jniSetSegmentTransitionStart)(JNIEnv *e, jobject o, jint id, jint t, jfloat v) {}
FN(void, jniSetSegmentTransitionDuration)(JNIEnv *e, jobject o, jint id, jint t, jfloat v) {}
FN(void, jniSetSegmentTransitionEasingType)(JNIEnv *e, jobject o, jint id, jint t, jint easing)
{
    note(e, "jniSetSegmentTransitionEasingType %d %d %d", id, t, easing);
}
FN(void, jniSetSegmentTransitionProperty)(JNIEnv *e, jobject o, jint id, jint t, jboolean isBegin, jint prop,
                                          jfloat a, jfloat b, jfloat c, jfloat d)
{
    note(e, "jniSetSegmentTransitionProperty %d %d %d %d %g %g %g %g", id, t, isBegin, prop, a, b, c, d);
}

/* ---------- media queries ---------- */

static double segDuration(int id)
{
    pthread_mutex_lock(&mu);
    Seg *s = find(id);
    double d = s ? s->dur : 0;
    pthread_mutex_unlock(&mu);
    return d;
}

FN(jfloat, jniGetVideoSegmentOriginalDuration)(JNIEnv *e, jobject o, jint id) { return (jfloat)segDuration(id); }
FN(jfloat, jniGetAudioSegmentOriginalDuration)(JNIEnv *e, jobject o, jint id) { return (jfloat)segDuration(id); }

/* a copy of the video segment id (w/h/thumbH/dur), or kind 0 when there is none */
static Seg video(int id)
{
    Seg v = {0};
    pthread_mutex_lock(&mu);
    Seg *s = find(id);
    if (s && s->kind == 'V' && s->w > 0 && s->h > 0) { v = *s; v.path = NULL; }
    pthread_mutex_unlock(&mu);
    return v;
}

static jbyteArray plain(JNIEnv *e, int w, int h, jintArray outWH)
{
    jint wh[2] = {w, h};
    size_t n = (size_t)w * h * 2;
    unsigned char *px = malloc(n);
    jbyteArray a = px ? (*e)->NewByteArray(e, (jsize)n) : NULL;
    for (size_t i = 0; a && i < n; i += 2) { px[i] = GREY_LO; px[i + 1] = GREY_HI; }
    if (a) (*e)->SetByteArrayRegion(e, a, 0, (jsize)n, (const jbyte *)px);
    free(px);
    if (a && outWH) (*e)->SetIntArrayRegion(e, outWH, 0, 2, wh);
    return a;
}

FN(jint, jniGetVideoSegmentOriginalSize)(JNIEnv *e, jobject o, jint id, jintArray outWH)
{
    Seg v = video(id);
    jint wh[2] = {v.w, v.h};
    if (!v.kind) return 0;
    (*e)->SetIntArrayRegion(e, outWH, 0, 2, wh);
    return 1;
}

FN(jint, jniGetVideoSegmentThumbnailNumber)(JNIEnv *e, jobject o, jint id)
{
    Seg v = video(id);
    int n = (int)(v.dur + 0.999); /* one per second */
    if (!v.kind || v.thumbH <= 0) return 0;
    return n < 1 ? 1 : n > MAX_THUMBNAILS ? MAX_THUMBNAILS : n;
}

FN(jbyteArray, jniGetVideoSegmentThumbnailAtIndex)(JNIEnv *e, jobject o, jint id, jint index, jintArray outWH)
{
    Seg v = video(id);
    if (!v.kind || v.thumbH <= 0) return NULL;
    int w = (v.thumbH * v.w + v.h / 2) / v.h;
    return plain(e, w > 0 ? w : 1, v.thumbH, outWH);
}

FN(void, jniDeleteVideoSegmentThumbnails)(JNIEnv *e, jobject o, jint id)
{
    pthread_mutex_lock(&mu);
    Seg *s = find(id);
    if (s) s->thumbH = 0;
    pthread_mutex_unlock(&mu);
}

FN(jbyteArray, jniGrabVideoSegmentImage)(JNIEnv *e, jobject o, jint id, jfloat time, jintArray outWH)
{
    Seg v = video(id);
    return v.kind ? plain(e, v.w, v.h, outWH) : NULL;
}

FN(jint, jniGetVideoFileMetadataRotation)(JNIEnv *e, jobject o, jstring path)
{
    Media m;
    char *p = jstr(e, path);
    probe(p, &m);
    free(p);
    return m.rot;
}

FN(void, jniInvokeVideoSegmentSeekCallback)(JNIEnv *e, jobject o, jint id, jint result) {}

/* ---------- playback ---------- */

FN(jboolean, jniIsRenderIdle)(JNIEnv *e, jobject o) { return JNI_TRUE; }

FN(void, jniPlayPause)(JNIEnv *e, jobject o)
{
    if (stopPlayer()) { cb(e, midStatus, 0); return; }
    pthread_mutex_lock(&mu);
    if (curTime >= projectDuration()) curTime = 0;
    playing = playerOn = 1;
    if (pthread_create(&player, NULL, playerMain, NULL)) playing = playerOn = 0;
    pthread_mutex_unlock(&mu);
}

FN(void, jniPauseIfPlaying)(JNIEnv *e, jobject o)
{
    if (stopPlayer()) cb(e, midStatus, 0);
}

FN(void, jniSeekToTime)(JNIEnv *e, jobject o, jfloat t, jboolean final)
{
    pthread_mutex_lock(&mu);
    curTime = t > 0 ? t : 0;
    pthread_mutex_unlock(&mu);
    if (final) note(e, "jniSeekToTime %g", t);
}

/* ---------- export ---------- */

FN(jint, jniStartExportingSession)(JNIEnv *e, jobject o, jint w, jint h, jint frameRate, jint videoBitrate,
                                   jint sampleRate, jint channels, jint audioBitrate, jint option, jstring path)
{
    static const char kinds[] = "VAIT", *names[] = {"video", "audio", "image", "text"};
    char *text = NULL;
    size_t len = 0;
    stopExport(0);
    FILE *f = open_memstream(&text, &len);
    pthread_mutex_lock(&mu);
    fprintf(f, "# composition listing written by the engine stand-in (no encoder)\n"
            "output %dx%d video %d bps %d fps audio %d Hz %d ch %d bps option %d\nduration %.3f\n",
            w, h, videoBitrate, frameRate, sampleRate, channels, audioBitrate, option, projectDuration());
    qsort(segs, nsegs, sizeof *segs, byStart);
    for (int i = 0; i < nsegs; i++) {
        Seg *s = &segs[i];
        fprintf(f, "%s %d start %.3f duration %.3f trim %.3f+%.3f %s\n", names[strchr(kinds, s->kind) - kinds],
                s->id, s->start, segLen(s), s->trimStart, s->trimDur, s->path ? s->path : "");
    }
    pthread_mutex_unlock(&mu);
    fclose(f);
    exportText = text;
    exportPath = jstr(e, path);
    if (!exportPath) exportPath = strdup("");
    pthread_mutex_lock(&mu);
    cancelExport = 0;
    exportOn = !pthread_create(&exporter, NULL, exportMain, NULL);
    pthread_mutex_unlock(&mu);
    return 0;
}

FN(void, jniCancelExportingSession)(JNIEnv *e, jobject o, jint session)
{
    pthread_mutex_lock(&mu);
    cancelExport = 1;
    pthread_mutex_unlock(&mu);
}

FN(void, jniEndExportingSession)(JNIEnv *e, jobject o, jint session) { stopExport(0); }

/* ---------- binding ---------- */

#define M(name, sig) {#name, sig, (void *)Java_com_mirelia_android_cutecut_MainActivity_##name}
static JNINativeMethod methods[] = {
    M(jniAddAudioSegment, "(ILjava/lang/String;FFF)I"),
    M(jniAddImageSegment, "(ILjava/lang/String;ZFF)I"),
    M(jniAddLogoSegment, "(Ljava/lang/String;)I"),
    M(jniAddSegmentTransition, "(IIFFI)V"),
    M(jniAddTextSegment, "(ILjava/lang/String;FF)I"),
    M(jniAddVideoSegment, "(ILjava/lang/String;FFFIZ)I"),
    M(jniCancelExportingSession, "(I)V"),
    M(jniChangeBackgroundColor, "([F)V"),
    M(jniChangeCompositionSize, "(II)V"),
    M(jniChangeGLContextSize, "(II)V"),
    M(jniChangeSegmentTransitionId, "(III)V"),
    M(jniConvertProject, "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;"),
    M(jniConvertProperties, "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;"),
    M(jniDeleteComposition, "()V"),
    M(jniDeleteVideoSegmentThumbnails, "(I)V"),
    M(jniEndExportingSession, "(I)V"),
    M(jniGetAudioSegmentOriginalDuration, "(I)F"),
    M(jniGetVideoFileMetadataRotation, "(Ljava/lang/String;)I"),
    M(jniGetVideoSegmentOriginalDuration, "(I)F"),
    M(jniGetVideoSegmentOriginalSize, "(I[I)I"),
    M(jniGetVideoSegmentThumbnailAtIndex, "(II[I)[B"),
    M(jniGetVideoSegmentThumbnailNumber, "(I)I"),
    M(jniGrabVideoSegmentImage, "(IF[I)[B"),
    M(jniInitAVEngine, "()I"),
    M(jniInitAVFramework, "()I"),
    M(jniInitGLContext, "(IIF)I"),
    M(jniInvokeVideoSegmentSeekCallback, "(II)V"),
    M(jniIsRenderIdle, "()Z"),
    M(jniNewComposition, "(II[F)I"),
    M(jniPauseIfPlaying, "()V"),
    M(jniPlayPause, "()V"),
    M(jniRearrangeVisualSegments, "([II)V"),
    M(jniRefresh, "()V"),
    M(jniRemoveAllSegmentTransitions, "(I)V"),
    M(jniRemoveLogoSegment, "()V"),
    M(jniRemoveSegment, "(I)V"),
    M(jniRemoveSegmentTransition, "(II)V"),
    M(jniSeekToTime, "(FZ)V"),
    M(jniSegmentExists, "(I)Z"),
    M(jniSetSegmentEnabled, "(IZ)V"),
    M(jniSetSegmentProperty, "(IIFFFF)V"),
    M(jniSetSegmentRangeDuration, "(IF)V"),
    M(jniSetSegmentRangeStart, "(IF)V"),
    M(jniSetSegmentTransitionDuration, "(IIF)V"),
    M(jniSetSegmentTransitionEasingType, "(III)V"),
    M(jniSetSegmentTransitionProperty, "(IIZIFFFF)V"),
    M(jniSetSegmentTransitionStart, "(IIF)V"),
    M(jniSetSegmentTrimDuration, "(IF)V"),
    M(jniSetSegmentTrimStart, "(IF)V"),
    M(jniSetTextSegmentFontName, "(ILjava/lang/String;)V"),
    M(jniSetTextSegmentText, "(ILjava/lang/String;)V"),
    M(jniStartExportingSession, "(IIIIIIIILjava/lang/String;)I"),
    M(jniUninitAVEngine, "()V"),
    M(jniUninitAVFramework, "()V"),
    M(jniUninitGLContext, "()I"),
    M(jniUpdateDuration, "()V"),
};

/*
 * Both libraries are this file and the JVM may link a native method to either copy, each with its
 * own globals. Registering the table from JNI_OnLoad binds every method to the copy loaded last.
 */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *e;
    jvm = vm;
    if ((*vm)->GetEnv(vm, (void **)&e, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    jclass c = (*e)->FindClass(e, "com/mirelia/android/cutecut/MainActivity");
    if (!c || (*e)->RegisterNatives(e, c, methods, sizeof methods / sizeof *methods) != 0) (*e)->ExceptionClear(e);
    return JNI_VERSION_1_6;
}
