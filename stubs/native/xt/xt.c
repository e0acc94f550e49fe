/*
 * Stand-in for the absent native library libxt (JNI). It does the plain work the Java side asks:
 * - ContentExtractor sessions: the rows it is given are written as the XML the app's importers
 *   read (<collection> of <contact><vcard>, <event>/<attendee>/<reminder>, <address>/<thread>/
 *   <sms>/<mms>/<mmspart>, <call>), other rows as <row name=".."><column name="..">value</column>,
 *   binary data (MMS parts) as a tar archive beside it;
 * - each output file is a container: the line "XT XML VERSION=00000001\n", one flag byte
 *   (bit 1: AES-CBC encrypted, then a 16 byte IV follows; bit 0: deflated, never written here)
 *   and the body;
 * - XT.decodeFile reads such a container (or a plain AES-CBC file whose IV comes first or is
 *   given) back into a plain file; progress handler objects.
 * (ios.c reads iPhone backup folders and converts them for the importers; extract.c is the v2
 * extraction; merge.c the content-provider merger.) Merging into backup files (ContentMerger,
 * IPhoneContentMerger) and Android backup conversion are not done: their
 * creating calls answer null (or an error code), which the Java side reports as a failure.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include "xt.h"

#define XTM_HEADER "XT XML VERSION=00000001\n"
#define XTM_HEADER_LEN 24
#define FLAG_DEFLATED 1
#define FLAG_ENCRYPTED 2

/* Result codes, as XTResult.fromInt reads them. */
#define XT_SUCCESS 0
#define XT_ERROR 1
#define XT_BAD_PARAMETERS 2
#define XT_FILE_ERROR 3
#define XT_DECRYPTION_ERROR 4

void *xt_malloc(size_t n) {
    void *p = malloc(n ? n : 1);
    if (!p) abort();
    return p;
}

void xt_free(void *p) { free(p); }

/* ---------- growable buffer ---------- */
typedef struct {
    uint8_t *data;
    size_t len, cap;
} buf_t;

static void buf_add(buf_t *b, const void *p, size_t n) {
    if (b->len + n > b->cap) {
        size_t cap = b->cap ? b->cap * 2 : 4096;
        while (cap < b->len + n) cap *= 2;
        b->data = (uint8_t *)realloc(b->data, cap);
        if (!b->data) abort();
        b->cap = cap;
    }
    memcpy(b->data + b->len, p, n);
    b->len += n;
}

static void buf_str(buf_t *b, const char *s) { buf_add(b, s, strlen(s)); }

static void buf_xml(buf_t *b, const char *s) {
    for (; *s; s++) {
        switch (*s) {
        case '<': buf_str(b, "&lt;"); break;
        case '>': buf_str(b, "&gt;"); break;
        case '&': buf_str(b, "&amp;"); break;
        case '"': buf_str(b, "&quot;"); break;
        default: buf_add(b, s, 1);
        }
    }
}

static uint32_t crc32_of(const uint8_t *p, size_t n) {
    static uint32_t table[256];
    uint32_t c;
    size_t i;
    if (!table[1]) {
        for (i = 0; i < 256; i++) {
            int k;
            c = (uint32_t)i;
            for (k = 0; k < 8; k++) c = (c & 1) ? 0xEDB88320u ^ (c >> 1) : c >> 1;
            table[i] = c;
        }
    }
    c = 0xFFFFFFFFu;
    for (i = 0; i < n; i++) c = table[(c ^ p[i]) & 0xFF] ^ (c >> 8);
    return c ^ 0xFFFFFFFFu;
}

/* ---------- handles: a java.lang.Long holding the pointer ---------- */
static jobject make_handle(JNIEnv *env, void *p) {
    jclass cls = (*env)->FindClass(env, "java/lang/Long");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(J)V");
    return (*env)->NewObject(env, cls, ctor, (jlong)(intptr_t)p);
}

static void *get_handle(JNIEnv *env, jobject h) {
    jclass cls;
    jmethodID m;
    if (!h) return NULL;
    cls = (*env)->FindClass(env, "java/lang/Long");
    m = (*env)->GetMethodID(env, cls, "longValue", "()J");
    return (void *)(intptr_t)(*env)->CallLongMethod(env, h, m);
}

static char *dup_jstring(JNIEnv *env, jstring s) {
    const char *c;
    char *r;
    if (!s) return NULL;
    c = (*env)->GetStringUTFChars(env, s, NULL);
    r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static uint8_t *dup_bytes(JNIEnv *env, jbyteArray a, int *len) {
    uint8_t *r;
    *len = 0;
    if (!a) return NULL;
    *len = (*env)->GetArrayLength(env, a);
    r = (uint8_t *)xt_malloc(*len);
    (*env)->GetByteArrayRegion(env, a, 0, *len, (jbyte *)r);
    return r;
}

/* ---------- container files ---------- */
static void random_iv(uint8_t *iv) {
    FILE *f = fopen("/dev/urandom", "rb");
    if (!f || fread(iv, 1, 16, f) != 16) {
        int i;
        srand((unsigned)time(NULL));
        for (i = 0; i < 16; i++) iv[i] = (uint8_t)rand();
    }
    if (f) fclose(f);
}

/* Writes body into a container; fills plain size, written size and CRC32 of the written bytes. */
static int write_container(const char *path, const uint8_t *body, size_t len, const uint8_t *key,
                           int keylen, const uint8_t *iv, int64_t values[3]) {
    buf_t out = {0};
    uint8_t flags = 0, ivb[16];
    FILE *f;
    buf_add(&out, XTM_HEADER, XTM_HEADER_LEN);
    if (key) {
        size_t clen;
        uint8_t *enc;
        if (iv) memcpy(ivb, iv, 16); else random_iv(ivb);
        enc = xt_aes_cbc_encrypt(key, keylen, ivb, body, len, &clen);
        if (!enc) { free(out.data); return -1; }
        flags |= FLAG_ENCRYPTED;
        buf_add(&out, &flags, 1);
        buf_add(&out, ivb, 16);
        buf_add(&out, enc, clen);
        xt_free(enc);
    } else {
        buf_add(&out, &flags, 1);
        buf_add(&out, body, len);
    }
    f = fopen(path, "wb");
    if (!f || fwrite(out.data, 1, out.len, f) != out.len) {
        if (f) fclose(f);
        free(out.data);
        return -1;
    }
    fclose(f);
    values[0] = (int64_t)len;
    values[1] = (int64_t)out.len;
    values[2] = (int64_t)crc32_of(out.data, out.len);
    free(out.data);
    return 0;
}

static uint8_t *read_file(const char *path, size_t *len) {
    FILE *f = fopen(path, "rb");
    buf_t b = {0};
    uint8_t tmp[65536];
    size_t n;
    if (!f) return NULL;
    while ((n = fread(tmp, 1, sizeof tmp, f)) > 0) buf_add(&b, tmp, n);
    fclose(f);
    if (!b.data) b.data = (uint8_t *)xt_malloc(1);
    *len = b.len;
    return b.data;
}

/* ---------- ContentExtractor sessions ---------- */
/* One provider row as given: column names, values (NULL for null) and kinds ('s', 'h' hex blob). */
typedef struct row {
    char *name, **cols, **vals, *kinds;
    int n;
    struct row *next;
} row_t;

typedef struct {
    char *type, *output, *backupSource;
    uint8_t *key, *iv;
    int keylen, ivlen;
    buf_t xml;
    row_t *rows, *last;
    buf_t tar;      /* finished tar entries */
    buf_t entry;    /* the binary entry being written */
    char *entryName;
    int finished;
    int64_t values[2][3];
} session_t;

static session_t *S(JNIEnv *env, jobject h) { return (session_t *)get_handle(env, h); }

#define CE(name) Java_com_velnenor_xperiatransfer_libxt_ContentExtractor_##name

JNIEXPORT jobject JNICALL CE(xtCreateSession)(JNIEnv *env, jclass c, jstring type, jstring out,
        jstring backupSource, jbyteArray key, jbyteArray iv, jint compression) {
    session_t *s;
    if (!out) return NULL;
    s = (session_t *)calloc(1, sizeof *s);
    s->type = dup_jstring(env, type);
    s->output = dup_jstring(env, out);
    s->backupSource = dup_jstring(env, backupSource);
    s->key = dup_bytes(env, key, &s->keylen);
    s->iv = dup_bytes(env, iv, &s->ivlen);
    buf_str(&s->xml, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<collection type=\"");
    buf_xml(&s->xml, s->type ? s->type : "Other");
    buf_str(&s->xml, "\">\n");
    return make_handle(env, s);
}

JNIEXPORT void JNICALL CE(xtDestroySession)(JNIEnv *env, jclass c, jobject h) {
    session_t *s = S(env, h);
    if (!s) return;
    free(s->type); free(s->output); free(s->backupSource); free(s->key); free(s->iv);
    free(s->xml.data); free(s->tar.data); free(s->entry.data); free(s->entryName);
    while (s->rows) {
        row_t *r = s->rows;
        int i;
        s->rows = r->next;
        for (i = 0; i < r->n; i++) { free(r->cols[i]); free(r->vals[i]); }
        free(r->name); free(r->cols); free(r->vals); free(r->kinds); free(r);
    }
    free(s);
}

/* Converting an Android backup file needs its deflate stream; the stand-in does not do it. */
JNIEXPORT jint JNICALL CE(xtConvertBackupSource)(JNIEnv *env, jclass c, jobject h, jbyteArray pw) {
    return -1;
}

JNIEXPORT void JNICALL CE(xtInputBeginRow)(JNIEnv *env, jclass c, jobject h, jstring name) {
    session_t *s = S(env, h);
    row_t *r = (row_t *)calloc(1, sizeof *r);
    r->name = dup_jstring(env, name);
    if (!r->name) r->name = strdup("");
    if (s->last) s->last->next = r; else s->rows = r;
    s->last = r;
}

JNIEXPORT void JNICALL CE(xtInputEndRow)(JNIEnv *env, jclass c, jobject h) {
}

static void add_column(session_t *s, char *name, char *value, char kind) {
    row_t *r = s->last;
    if (!r || !name) { free(name); free(value); return; }
    r->cols = (char **)realloc(r->cols, (r->n + 1) * sizeof(char *));
    r->vals = (char **)realloc(r->vals, (r->n + 1) * sizeof(char *));
    r->kinds = (char *)realloc(r->kinds, r->n + 1);
    r->cols[r->n] = name;
    r->vals[r->n] = value;
    r->kinds[r->n++] = kind;
}

JNIEXPORT void JNICALL CE(xtInputNullColumn)(JNIEnv *env, jclass c, jobject h, jstring name) {
    add_column(S(env, h), dup_jstring(env, name), NULL, 's');
}

JNIEXPORT void JNICALL CE(xtInputStringColumn)(JNIEnv *env, jclass c, jobject h, jstring name,
        jstring value) {
    char *v = dup_jstring(env, value);
    add_column(S(env, h), dup_jstring(env, name), v ? v : strdup(""), 's');
}

JNIEXPORT void JNICALL CE(xtInputBlobColumn)(JNIEnv *env, jclass c, jobject h, jstring name,
        jbyteArray value) {
    static const char *hex = "0123456789abcdef";
    int len, i;
    uint8_t *v = dup_bytes(env, value, &len);
    char *text = (char *)xt_malloc(2 * (size_t)len + 1);
    for (i = 0; i < len; i++) {
        text[2 * i] = hex[v[i] >> 4];
        text[2 * i + 1] = hex[v[i] & 15];
    }
    text[2 * len] = 0;
    free(v);
    add_column(S(env, h), dup_jstring(env, name), text, 'h');
}

static const char *value_of(const row_t *r, const char *col) {
    int i;
    for (i = 0; r && i < r->n; i++) if (strcmp(r->cols[i], col) == 0) return r->vals[i];
    return NULL;
}

/*
 * The importers' elements: row name, element, then "column=child" pairs. A child ending in '!'
 * carries the message box or call type as the importers name it (1 incoming, 2 outgoing, 3 draft
 * or missed); one ending in '*' is a time in seconds, given in milliseconds; one ending in '+'
 * lists ids parted by spaces, one child each.
 */
static const char *const ELEMENTS[][3] = {
    {"AndroidCalendarEvent", "event", "allDay=allDay description=description dtend=endTimestamp "
        "hasAlarm=hasAlarm hasAttendeeData=hasAttendeeData lastDate=lastTimestamp "
        "eventLocation=location organizer=organizer selfAttendeeStatus=selfAttendeeStatus "
        "dtstart=startTimestamp eventTimezone=timezone title=title duration=durationString "
        "rrule=recurrenceRule"},
    {"AndroidCalendarAttendee", "attendee", "event_id=event attendeeName=name attendeeEmail=email "
        "attendeeRelationship=relationship attendeeType=type attendeeStatus=status"},
    {"AndroidCalendarReminder", "reminder", "event_id=event minutes=minutes method=method"},
    {"AndroidAddress", "address", "address=address"},
    {"AndroidThread", "thread", "recipient_ids=address+ snippet=snippet date=timestamp"},
    {"AndroidSMS", "sms", "thread_id=thread type=type! address=address body=text date=timestamp "
        "read=read"},
    {"AndroidMMS", "mms", "thread_id=thread msg_box=type! date=timestamp* read=read sub=subject"},
    {"AndroidMMSPart", "mmspart", "mid=message seq=seq ct=type name=name chset=charset text=text "
        "cl=identifier _data=filepath"},
    {"AndroidCallLogRow", "call", "number=address duration=duration date=timestamp type=type!"},
};

static void child(buf_t *b, const char *tag, const char *v) {
    buf_str(b, "  <"); buf_str(b, tag); buf_str(b, ">");
    buf_xml(b, v);
    buf_str(b, "</"); buf_str(b, tag); buf_str(b, ">\n");
}

static void element(buf_t *b, const row_t *r, const char *tag, const char *map, int calls) {
    static const char *const box[][4] = {{"0", "incoming", "outgoing", "draft"},
                                         {"0", "incoming", "outgoing", "missed"}};
    char col[64], to[64], num[32];
    const char *id = value_of(r, "_id");
    int used;
    buf_str(b, " <"); buf_str(b, tag);
    if (id) { buf_str(b, " id=\""); buf_xml(b, id); buf_str(b, "\""); }
    buf_str(b, ">\n");
    while (sscanf(map, "%63[^=]=%63s%n", col, to, &used) == 2) {
        const char *v = value_of(r, col);
        char mark = to[strlen(to) - 1];
        map += used;
        while (*map == ' ') map++;
        if (!v) continue;
        if (mark == '!' || mark == '*' || mark == '+') to[strlen(to) - 1] = 0;
        if (mark == '!' && atoi(v) >= 1 && atoi(v) <= 3) v = box[calls][atoi(v)];
        if (mark == '*') { snprintf(num, sizeof num, "%lld", atoll(v) * 1000); v = num; }
        if (mark == '+') {
            const char *p = v;
            while (sscanf(p, "%31s%n", num, &used) == 1) { child(b, to, num); p += used; }
            continue;
        }
        child(b, to, v);
    }
    buf_str(b, " </"); buf_str(b, tag); buf_str(b, ">\n");
}

/* A vCard value: backslash, comma, semicolon and line breaks escaped. */
static void vcard_text(buf_t *b, const char *v) {
    for (; v && *v; v++) {
        if (*v == '\\' || *v == ',' || *v == ';') buf_add(b, "\\", 1);
        if (*v == '\n') buf_str(b, "\\n"); else if (*v != '\r') buf_add(b, v, 1);
    }
}

static void vcard_line(buf_t *b, const char *name, const row_t *d, const char *const *cols, int n) {
    int i;
    buf_str(b, name);
    buf_str(b, ":");
    for (i = 0; i < n; i++) {
        if (i) buf_str(b, ";");
        vcard_text(b, value_of(d, cols[i]));
    }
    buf_str(b, "\n");
}

/* One raw contact and its data rows as a vCard 3.0 (name, phones, e-mails, organization, note). */
static void contact(buf_t *xml, const row_t *raw, const row_t *rows) {
    static const char *const N[] = {"data3", "data2", "data5", "data4", "data6"};
    static const char *const ONE[] = {"data1"};
    static const char *const TEL[] = {"", "HOME", "CELL", "WORK"};
    const char *id = value_of(raw, "_id");
    const row_t *d;
    buf_t v = {0};
    buf_str(&v, "BEGIN:VCARD\nVERSION:3.0\n");
    for (d = rows; d; d = d->next) {
        const char *mime = value_of(d, "mimetype"), *owner = value_of(d, "raw_contact_id");
        if (strcmp(d->name, "AndroidContactData") || !mime || !owner || !id || strcmp(owner, id)) continue;
        if (strstr(mime, "/name")) {
            vcard_line(&v, "N", d, N, 5);
            if (value_of(d, "data1")) vcard_line(&v, "FN", d, ONE, 1);
        } else if (strstr(mime, "/phone_v2")) {
            const char *t = value_of(d, "data2");
            int k = t ? atoi(t) : 0;
            buf_str(&v, "TEL");
            if (k >= 1 && k <= 3) { buf_str(&v, ";TYPE="); buf_str(&v, TEL[k]); }
            vcard_line(&v, "", d, ONE, 1);
        } else if (strstr(mime, "/email_v2")) {
            vcard_line(&v, "EMAIL", d, ONE, 1);
        } else if (strstr(mime, "/organization")) {
            vcard_line(&v, "ORG", d, ONE, 1);
        } else if (strstr(mime, "/note")) {
            vcard_line(&v, "NOTE", d, ONE, 1);
        }
    }
    buf_str(&v, "END:VCARD\n");
    buf_add(&v, "", 1);
    buf_str(xml, " <contact><vcard>");
    buf_xml(xml, (const char *)v.data);
    buf_str(xml, "</vcard></contact>\n");
    free(v.data);
}

/* Any other row, as given. */
static void generic_row(buf_t *b, const row_t *r) {
    int i;
    buf_str(b, " <row name=\""); buf_xml(b, r->name); buf_str(b, "\">\n");
    for (i = 0; i < r->n; i++) {
        buf_str(b, "  <column name=\""); buf_xml(b, r->cols[i]); buf_str(b, "\"");
        if (!r->vals[i]) { buf_str(b, " null=\"true\"/>\n"); continue; }
        buf_str(b, r->kinds[i] == 'h' ? " encoding=\"hex\">" : ">");
        buf_xml(b, r->vals[i]);
        buf_str(b, "</column>\n");
    }
    buf_str(b, " </row>\n");
}

static void write_rows(session_t *s) {
    const row_t *r;
    size_t i;
    for (r = s->rows; r; r = r->next) {
        if (strcmp(r->name, "AndroidRawContact") == 0) { contact(&s->xml, r, s->rows); continue; }
        if (strcmp(r->name, "AndroidContactData") == 0) continue;
        for (i = 0; i < sizeof ELEMENTS / sizeof ELEMENTS[0]; i++) {
            if (strcmp(r->name, ELEMENTS[i][0]) == 0) {
                element(&s->xml, r, ELEMENTS[i][1], ELEMENTS[i][2], strcmp(ELEMENTS[i][1], "call") == 0);
                break;
            }
        }
        if (i == sizeof ELEMENTS / sizeof ELEMENTS[0]) generic_row(&s->xml, r);
    }
}

JNIEXPORT jint JNICALL CE(xtInputBeginBinary)(JNIEnv *env, jclass c, jobject h, jstring name) {
    session_t *s = S(env, h);
    if (s->entryName || !name) return 1;
    s->entryName = dup_jstring(env, name);
    s->entry.len = 0;
    return 0;
}

JNIEXPORT void JNICALL CE(xtInputWriteBinaryData)(JNIEnv *env, jclass c, jobject h, jbyteArray data,
        jint len) {
    session_t *s = S(env, h);
    jbyte *p;
    if (!s->entryName || !data) return;
    p = (*env)->GetByteArrayElements(env, data, NULL);
    buf_add(&s->entry, p, (size_t)len);
    (*env)->ReleaseByteArrayElements(env, data, p, JNI_ABORT);
}

/* One ustar entry: 512 byte header, data, zero padding to 512. */
JNIEXPORT void JNICALL CE(xtInputEndBinary)(JNIEnv *env, jclass c, jobject h) {
    session_t *s = S(env, h);
    uint8_t hdr[512], zero[512] = {0};
    unsigned sum = 0;
    int i;
    if (!s->entryName) return;
    memset(hdr, 0, sizeof hdr);
    strncpy((char *)hdr, s->entryName, 99);
    strcpy((char *)hdr + 100, "0000644");
    strcpy((char *)hdr + 108, "0000000");
    strcpy((char *)hdr + 116, "0000000");
    snprintf((char *)hdr + 124, 12, "%011lo", (unsigned long)s->entry.len);
    snprintf((char *)hdr + 136, 12, "%011lo", (unsigned long)time(NULL));
    memset(hdr + 148, ' ', 8);
    hdr[156] = '0';
    memcpy(hdr + 257, "ustar", 6);
    memcpy(hdr + 263, "00", 2);
    for (i = 0; i < 512; i++) sum += hdr[i];
    snprintf((char *)hdr + 148, 8, "%06o", sum);
    buf_add(&s->tar, hdr, 512);
    if (s->entry.len) buf_add(&s->tar, s->entry.data, s->entry.len);
    if (s->entry.len % 512) buf_add(&s->tar, zero, 512 - s->entry.len % 512);
    free(s->entryName);
    s->entryName = NULL;
}

static int session_finish(session_t *s) {
    const uint8_t *iv = s->ivlen == 16 ? s->iv : NULL;
    if (s->finished) return XT_SUCCESS;
    s->finished = 1;
    write_rows(s);
    buf_str(&s->xml, "</collection>\n");
    if (write_container(s->output, s->xml.data, s->xml.len, s->key, s->keylen, iv, s->values[0]) != 0)
        return XT_FILE_ERROR;
    if (s->tar.len) {
        uint8_t zero[1024] = {0};
        size_t plen = strlen(s->output) + 16;
        char *path = (char *)xt_malloc(plen);
        snprintf(path, plen, "%s_attachments", s->output);
        buf_add(&s->tar, zero, sizeof zero);
        if (write_container(path, s->tar.data, s->tar.len, s->key, s->keylen, iv, s->values[1]) != 0) {
            free(path);
            return XT_FILE_ERROR;
        }
        free(path);
    }
    return XT_SUCCESS;
}

JNIEXPORT jint JNICALL CE(xtSessionFinish)(JNIEnv *env, jclass c, jobject h) {
    return session_finish(S(env, h));
}

/* Reading a value writes the files first if the session was not finished yet. */
JNIEXPORT jlong JNICALL CE(xtGetValue)(JNIEnv *env, jclass c, jobject h, jint which, jint field) {
    session_t *s = S(env, h);
    if (!s || which < 0 || which > 1 || field < 0 || field > 2 || session_finish(s) != XT_SUCCESS) return 0;
    return (jlong)s->values[which][field];
}

/* ---------- XT: decodeFile, progress handlers ---------- */
#define XTC(name) Java_com_velnenor_xperiatransfer_libxt_XT_##name
#define XTP(name) Java_com_velnenor_xperiatransfer_libxt_XTProgressHandler_##name

typedef struct {
    double progress;
    int cancelled;
} progress_t;

JNIEXPORT jobject JNICALL XTC(nativeCreateObject)(JNIEnv *env, jobject self, jint typeId) {
    if (typeId != 7) return NULL; /* only progress handlers are created by the Java side */
    return make_handle(env, calloc(1, sizeof(progress_t)));
}

JNIEXPORT void JNICALL XTC(nativeDestroyObject)(JNIEnv *env, jobject self, jobject h) {
    free(get_handle(env, h));
}

/* Extracting an Android backup (a deflate stream) is not done by the stand-in. */
JNIEXPORT jint JNICALL XTC(nativeExtractBackup)(JNIEnv *env, jobject self, jstring backupPath,
        jbyteArray key, jstring outputPath, jobject progress) {
    return XT_ERROR;
}

/*
 * Reads a container (or a plain AES-CBC file whose IV is given or comes first) into plain bytes.
 * Returns NULL and sets *rc on failure.
 */
uint8_t *xt_read_plain(const char *in, const uint8_t *key, int keylen, const uint8_t *iv, int ivlen,
                       int compressed, size_t *outlen, int *rc) {
    size_t len = 0, plen = 0, bodylen;
    uint8_t *data, *plain, *body;
    int encrypted, deflated;
    const uint8_t *useIv;

    data = read_file(in, &len);
    if (!data) { *rc = XT_FILE_ERROR; return NULL; }
    if (len > XTM_HEADER_LEN && memcmp(data, XTM_HEADER, XTM_HEADER_LEN) == 0) {
        uint8_t flags = data[XTM_HEADER_LEN];
        encrypted = flags & FLAG_ENCRYPTED;
        deflated = flags & FLAG_DEFLATED;
        body = data + XTM_HEADER_LEN + 1;
        bodylen = len - XTM_HEADER_LEN - 1;
        useIv = NULL;
        if (encrypted) {
            if (bodylen < 16) { free(data); *rc = XT_DECRYPTION_ERROR; return NULL; }
            useIv = body;
            body += 16;
            bodylen -= 16;
        }
    } else {
        encrypted = key != NULL;
        deflated = compressed;
        body = data;
        bodylen = len;
        useIv = (iv && ivlen == 16) ? iv : NULL;
        if (encrypted && !useIv) {
            if (bodylen < 16) { free(data); *rc = XT_DECRYPTION_ERROR; return NULL; }
            useIv = body;
            body += 16;
            bodylen -= 16;
        }
    }
    if (deflated) { free(data); *rc = XT_ERROR; return NULL; }
    if (!encrypted) {
        plain = (uint8_t *)xt_malloc(bodylen + 1);
        memcpy(plain, body, bodylen);
        plen = bodylen;
    } else if (!key || !(plain = xt_aes_cbc_decrypt(key, keylen, useIv, body, bodylen, &plen))) {
        free(data);
        *rc = XT_DECRYPTION_ERROR;
        return NULL;
    }
    free(data);
    *outlen = plen;
    *rc = XT_SUCCESS;
    return plain;
}

JNIEXPORT jint JNICALL XTC(nativeDecodeFile)(JNIEnv *env, jobject self, jstring filePath,
        jbyteArray extractionKey, jbyteArray ivArray, jboolean compressed, jstring outputPath) {
    char *in = dup_jstring(env, filePath), *out = dup_jstring(env, outputPath);
    int keylen, ivlen, rc = XT_BAD_PARAMETERS;
    uint8_t *key = dup_bytes(env, extractionKey, &keylen), *iv = dup_bytes(env, ivArray, &ivlen);
    uint8_t *plain = NULL;
    size_t plen = 0;
    FILE *f;

    if (in && out && (plain = xt_read_plain(in, key, keylen, iv, ivlen, compressed, &plen, &rc))) {
        f = fopen(out, "wb");
        if (!f || fwrite(plain, 1, plen, f) != plen) rc = XT_FILE_ERROR;
        if (f) fclose(f);
    }
    free(in); free(out); free(key); free(iv); free(plain);
    return rc;
}

JNIEXPORT jdouble JNICALL XTP(nativeGetProgress)(JNIEnv *env, jobject self, jobject h) {
    progress_t *p = (progress_t *)get_handle(env, h);
    return p ? p->progress : 0.0;
}

JNIEXPORT void JNICALL XTP(nativeResetProgress)(JNIEnv *env, jobject self, jobject h) {
    progress_t *p = (progress_t *)get_handle(env, h);
    if (p) { p->progress = 0.0; p->cancelled = 0; }
}

JNIEXPORT void JNICALL XTP(nativeCancelNow)(JNIEnv *env, jobject self, jobject h) {
    progress_t *p = (progress_t *)get_handle(env, h);
    if (p) p->cancelled = 1;
}

/* ---------- calls the stand-in does not serve: creation answers null ---------- */
JNIEXPORT jobject JNICALL Java_com_velnenor_xperiatransfer_libxt_ContentMerger_xtCreateMerge(
        JNIEnv *env, jclass c, jstring kind, jstring out, jstring in, jstring scratch, jstring file,
        jstring second, jbyteArray key, jbyteArray iv, jint comp, jint type, jbyteArray pw) {
    return NULL;
}

JNIEXPORT jobject JNICALL Java_com_velnenor_xperiatransfer_libxt_IPhoneContentMerger_xtCreateMerge(
        JNIEnv *env, jclass c, jstring kind, jstring out, jstring in, jstring temp, jstring backup,
        jbyteArray pw) {
    return NULL;
}
