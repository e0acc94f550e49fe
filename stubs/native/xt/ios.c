/*
 * Stand-in for the absent native library libxt, its iPhone backup reader (IPhoneBackupHelper):
 * lists the files of an unencrypted backup folder and sizes and counts its content.
 * - A folder with Manifest.mbdb is an iTunes-style backup: each file's record gives its domain,
 *   path, size and date; its data is stored under the SHA-1 of "domain-path" (flat, or in a
 *   folder named by the first two hex digits).
 * - Any other folder holds the files as "<Domain>-<path>" (the iCloud stand-in's downloads).
 * Item counts are read from the backup's SQLite databases through the platform's
 * android.database.sqlite classes. Encrypted backups are not read (no key bag: result 0).
 */
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include "xt.h"

typedef struct {
    char *domain, *path, *stored; /* stored: file name relative to the backup folder */
    int64_t size, date;
} ifile_t;

typedef struct {
    char *root;
    ifile_t *files;
    int count, cap;
} ibackup_t;

/* ---------- SHA-1 ---------- */
static uint32_t rol(uint32_t v, int n) { return (v << n) | (v >> (32 - n)); }

static void sha1_hex(const char *msg, char out[41]) {
    uint32_t h[5] = {0x67452301, 0xEFCDAB89, 0x98BADCFE, 0x10325476, 0xC3D2E1F0};
    size_t len = strlen(msg), total = ((len + 8) / 64 + 1) * 64, i;
    uint8_t *m = (uint8_t *)calloc(total, 1);
    uint64_t bits = (uint64_t)len * 8;
    memcpy(m, msg, len);
    m[len] = 0x80;
    for (i = 0; i < 8; i++) m[total - 1 - i] = (uint8_t)(bits >> (8 * i));
    for (i = 0; i < total; i += 64) {
        uint32_t w[80], a, b, c, d, e;
        int t;
        for (t = 0; t < 16; t++)
            w[t] = (uint32_t)m[i + 4 * t] << 24 | (uint32_t)m[i + 4 * t + 1] << 16 |
                   (uint32_t)m[i + 4 * t + 2] << 8 | m[i + 4 * t + 3];
        for (t = 16; t < 80; t++) w[t] = rol(w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16], 1);
        a = h[0]; b = h[1]; c = h[2]; d = h[3]; e = h[4];
        for (t = 0; t < 80; t++) {
            uint32_t f, k, tmp;
            if (t < 20) { f = (b & c) | (~b & d); k = 0x5A827999; }
            else if (t < 40) { f = b ^ c ^ d; k = 0x6ED9EBA1; }
            else if (t < 60) { f = (b & c) | (b & d) | (c & d); k = 0x8F1BBCDC; }
            else { f = b ^ c ^ d; k = 0xCA62C1D6; }
            tmp = rol(a, 5) + f + e + k + w[t];
            e = d; d = c; c = rol(b, 30); b = a; a = tmp;
        }
        h[0] += a; h[1] += b; h[2] += c; h[3] += d; h[4] += e;
    }
    free(m);
    for (i = 0; i < 5; i++) sprintf(out + 8 * i, "%08x", h[i]);
}

/* ---------- file list ---------- */
static char *pjoin(const char *a, const char *b) {
    size_t n = strlen(a) + strlen(b) + 2;
    char *r = (char *)xt_malloc(n);
    snprintf(r, n, "%s/%s", a, b);
    return r;
}

static void add(ibackup_t *b, const char *domain, const char *path, const char *stored,
                int64_t size, int64_t date) {
    ifile_t *f;
    if (b->count == b->cap) {
        b->cap = b->cap ? 2 * b->cap : 32;
        b->files = (ifile_t *)realloc(b->files, sizeof(ifile_t) * b->cap);
    }
    f = &b->files[b->count++];
    f->domain = strdup(domain);
    f->path = strdup(path);
    f->stored = strdup(stored);
    f->size = size;
    f->date = date;
}

static int exists(const char *root, const char *rel) {
    struct stat st;
    char *p = pjoin(root, rel);
    int r = stat(p, &st) == 0;
    free(p);
    return r;
}

static char *mbdb_string(const uint8_t *d, size_t len, size_t *pos) {
    unsigned n;
    char *s;
    if (*pos + 2 > len) return NULL;
    n = (unsigned)d[*pos] << 8 | d[*pos + 1];
    *pos += 2;
    if (n == 0xFFFF) return strdup("");
    if (*pos + n > len) return NULL;
    s = (char *)xt_malloc(n + 1);
    memcpy(s, d + *pos, n);
    s[n] = 0;
    *pos += n;
    return s;
}

static uint64_t be(const uint8_t *d, size_t *pos, int bytes) {
    uint64_t v = 0;
    int i;
    for (i = 0; i < bytes; i++) v = v << 8 | d[(*pos)++];
    return v;
}

static int read_mbdb(ibackup_t *b, const char *manifest) {
    FILE *f = fopen(manifest, "rb");
    uint8_t *d;
    size_t len, pos = 6;
    struct stat st;
    if (!f || stat(manifest, &st) != 0) { if (f) fclose(f); return -1; }
    len = (size_t)st.st_size;
    d = (uint8_t *)xt_malloc(len ? len : 1);
    if (fread(d, 1, len, f) != len || len < 6 || memcmp(d, "mbdb", 4) != 0) {
        fclose(f); free(d); return -1;
    }
    fclose(f);
    while (pos < len) {
        char *s[5], id[41], *key, *stored = NULL;
        unsigned mode, props, i;
        uint64_t mtime, size;
        int k, ok = 1;
        for (k = 0; k < 5; k++) { s[k] = mbdb_string(d, len, &pos); ok = ok && s[k]; }
        if (!ok || pos + 40 > len) { for (k = 0; k < 5; k++) free(s[k]); break; }
        mode = (unsigned)be(d, &pos, 2);
        pos += 8 + 4 + 4;                 /* inode, uid, gid */
        mtime = be(d, &pos, 4);
        pos += 8;                         /* atime, ctime */
        size = be(d, &pos, 8);
        pos += 1;                         /* protection class */
        props = d[pos++];
        for (i = 0; i < props; i++) { free(mbdb_string(d, len, &pos)); free(mbdb_string(d, len, &pos)); }
        if ((mode & 0xF000) == 0x8000) {
            key = (char *)xt_malloc(strlen(s[0]) + strlen(s[1]) + 2);
            sprintf(key, "%s-%s", s[0], s[1]);
            sha1_hex(key, id);
            free(key);
            if (exists(b->root, id)) stored = strdup(id);
            else { stored = (char *)xt_malloc(45); sprintf(stored, "%.2s/%s", id, id); }
            add(b, s[0], s[1], stored, (int64_t)size, (int64_t)mtime * 1000);
            free(stored);
        }
        for (k = 0; k < 5; k++) free(s[k]);
    }
    free(d);
    return 0;
}

static void read_tree(ibackup_t *b, const char *rel) {
    char *dir = rel[0] ? pjoin(b->root, rel) : strdup(b->root);
    DIR *d = opendir(dir);
    struct dirent *e;
    while (d && (e = readdir(d))) {
        char *childRel, *child;
        struct stat st;
        if (e->d_name[0] == '.') continue;
        childRel = rel[0] ? pjoin(rel, e->d_name) : strdup(e->d_name);
        child = pjoin(b->root, childRel);
        if (stat(child, &st) == 0 && S_ISDIR(st.st_mode)) {
            read_tree(b, childRel);
        } else if (stat(child, &st) == 0) {
            const char *dash = strchr(childRel, '-');
            if (dash && dash < (strchr(childRel, '/') ? strchr(childRel, '/') : dash + 1)) {
                char *domain = strndup(childRel, (size_t)(dash - childRel));
                add(b, domain, dash + 1, childRel, st.st_size, (int64_t)st.st_mtime * 1000);
                free(domain);
            }
        }
        free(child);
        free(childRel);
    }
    if (d) closedir(d);
    free(dir);
}

static ifile_t *find(ibackup_t *b, const char *domain, const char *path) {
    int i;
    for (i = 0; i < b->count; i++)
        if (!strcmp(b->files[i].domain, domain) && !strcmp(b->files[i].path, path)) return &b->files[i];
    return NULL;
}

/* ---------- content: the database files of each type and how their items are counted ---------- */
typedef struct { const char *type, *domain, *path, *countSql; } source_t;

static const source_t SOURCES[] = {
    {"Contacts", "HomeDomain", "Library/AddressBook/AddressBook.sqlitedb", "SELECT COUNT(*) FROM ABPerson"},
    {"CallLog", "WirelessDomain", "Library/CallHistory/call_history.db", "SELECT COUNT(*) FROM call"},
    {"CallLog", "HomeDomain", "Library/CallHistoryDB/CallHistory.storedata", "SELECT COUNT(*) FROM ZCALLRECORD"},
    {"Messages", "HomeDomain", "Library/SMS/sms.db", "SELECT COUNT(*) FROM message"},
    {"SMSMessages", "HomeDomain", "Library/SMS/sms.db",
     "SELECT COUNT(*) FROM message WHERE ROWID NOT IN (SELECT message_id FROM message_attachment_join)"},
    {"MMSMessages", "HomeDomain", "Library/SMS/sms.db",
     "SELECT COUNT(DISTINCT message_id) FROM message_attachment_join"},
    {"Calendar", "HomeDomain", "Library/Calendar/Calendar.sqlitedb", "SELECT COUNT(*) FROM CalendarItem"},
    {"BookmarksBrowser", "HomeDomain", "Library/Safari/Bookmarks.db", "SELECT COUNT(*) FROM bookmarks WHERE type = 0"},
    {"BookmarksChrome", "HomeDomain", "Library/Safari/Bookmarks.db", "SELECT COUNT(*) FROM bookmarks WHERE type = 0"},
    {"NotesOlder", "HomeDomain", "Library/Notes/notes.sqlite", "SELECT COUNT(*) FROM ZNOTE"},
    {"NotesNewer", "AppDomainGroup-group.com.apple.notes", "NoteStore.sqlite",
     "SELECT COUNT(*) FROM ZICCLOUDSYNCINGOBJECT WHERE ZTITLE1 IS NOT NULL"},
};

static int matches(const char *wanted, const char *type) {
    return !strcmp(wanted, type) || (!strcmp(wanted, "ContactsAndCallLog")
            && (!strcmp(type, "Contacts") || !strcmp(type, "CallLog")));
}

static int64_t sqlite_count(JNIEnv *env, const char *path, const char *sql) {
    jclass dbClass = (*env)->FindClass(env, "android/database/sqlite/SQLiteDatabase");
    jclass utils = (*env)->FindClass(env, "android/database/DatabaseUtils");
    jmethodID open, query, close;
    jobject db;
    jlong n = 0;
    if (!dbClass || !utils) { (*env)->ExceptionClear(env); return 0; }
    open = (*env)->GetStaticMethodID(env, dbClass, "openDatabase",
            "(Ljava/lang/String;Landroid/database/sqlite/SQLiteDatabase$CursorFactory;I)Landroid/database/sqlite/SQLiteDatabase;");
    query = (*env)->GetStaticMethodID(env, utils, "longForQuery",
            "(Landroid/database/sqlite/SQLiteDatabase;Ljava/lang/String;[Ljava/lang/String;)J");
    close = (*env)->GetMethodID(env, dbClass, "close", "()V");
    db = (*env)->CallStaticObjectMethod(env, dbClass, open, (*env)->NewStringUTF(env, path), NULL, 1);
    if ((*env)->ExceptionCheck(env) || !db) { (*env)->ExceptionClear(env); return 0; }
    n = (*env)->CallStaticLongMethod(env, utils, query, db, (*env)->NewStringUTF(env, sql), NULL);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); n = 0; }
    (*env)->CallVoidMethod(env, db, close);
    (*env)->ExceptionClear(env);
    return n;
}

static ibackup_t *B(JNIEnv *env, jobject h) {
    jclass cls;
    if (!h) return NULL;
    cls = (*env)->FindClass(env, "java/lang/Long");
    return (ibackup_t *)(intptr_t)(*env)->CallLongMethod(env, h, (*env)->GetMethodID(env, cls, "longValue", "()J"));
}

#define IB(name) Java_com_velnenor_xperiatransfer_libxt_IPhoneBackupHelper_##name

JNIEXPORT jobject JNICALL IB(xtCreateBackupInfo)(JNIEnv *env, jclass c, jstring path, jint extract, jstring pw) {
    const char *p;
    ibackup_t *b;
    char *manifest;
    struct stat st;
    jclass longClass;
    if (!path) return NULL;
    p = (*env)->GetStringUTFChars(env, path, NULL);
    if (stat(p, &st) != 0 || !S_ISDIR(st.st_mode)) {
        (*env)->ReleaseStringUTFChars(env, path, p);
        return NULL;
    }
    b = (ibackup_t *)calloc(1, sizeof *b);
    b->root = strdup(p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    manifest = pjoin(b->root, "Manifest.mbdb");
    if (read_mbdb(b, manifest) != 0) read_tree(b, "");
    free(manifest);
    longClass = (*env)->FindClass(env, "java/lang/Long");
    return (*env)->NewObject(env, longClass, (*env)->GetMethodID(env, longClass, "<init>", "(J)V"),
            (jlong)(intptr_t)b);
}

JNIEXPORT void JNICALL IB(xtDestroyBackupInfo)(JNIEnv *env, jclass c, jobject h) {
    ibackup_t *b = B(env, h);
    int i;
    if (!b) return;
    for (i = 0; i < b->count; i++) { free(b->files[i].domain); free(b->files[i].path); free(b->files[i].stored); }
    free(b->files);
    free(b->root);
    free(b);
}

JNIEXPORT jint JNICALL IB(xtGetFileCount)(JNIEnv *env, jclass c, jobject h) { return B(env, h)->count; }

/* 0 domain, 1 directory, 2 file name, 3 the file's name in the backup folder. */
JNIEXPORT jstring JNICALL IB(xtGetFileString)(JNIEnv *env, jclass c, jobject h, jint n, jint field) {
    ibackup_t *b = B(env, h);
    ifile_t *f;
    const char *slash;
    char *dir;
    jstring r;
    if (n < 0 || n >= b->count) return NULL;
    f = &b->files[n];
    slash = strrchr(f->path, '/');
    switch (field) {
    case 0: return (*env)->NewStringUTF(env, f->domain);
    case 1:
        dir = slash ? strndup(f->path, (size_t)(slash - f->path)) : strdup("");
        r = (*env)->NewStringUTF(env, dir);
        free(dir);
        return r;
    case 2: return (*env)->NewStringUTF(env, slash ? slash + 1 : f->path);
    case 3: return (*env)->NewStringUTF(env, f->stored);
    default: return NULL;
    }
}

/* 4 size, 5 date in milliseconds. */
JNIEXPORT jlong JNICALL IB(xtGetFileLong)(JNIEnv *env, jclass c, jobject h, jint n, jint field) {
    ibackup_t *b = B(env, h);
    if (n < 0 || n >= b->count) return 0;
    return field == 4 ? b->files[n].size : field == 5 ? b->files[n].date : 0;
}

JNIEXPORT jlong JNICALL IB(xtGetContentSize)(JNIEnv *env, jclass c, jobject h, jstring type) {
    ibackup_t *b = B(env, h);
    const char *t = (*env)->GetStringUTFChars(env, type, NULL);
    int64_t total = 0;
    size_t i;
    for (i = 0; i < sizeof SOURCES / sizeof SOURCES[0]; i++) {
        ifile_t *f = find(b, SOURCES[i].domain, SOURCES[i].path);
        if (f && matches(t, SOURCES[i].type)) total += f->size;
    }
    (*env)->ReleaseStringUTFChars(env, type, t);
    return total;
}

JNIEXPORT jint JNICALL IB(xtGetContentCount)(JNIEnv *env, jclass c, jobject h, jstring type) {
    ibackup_t *b = B(env, h);
    const char *t = (*env)->GetStringUTFChars(env, type, NULL);
    int64_t total = 0;
    size_t i;
    for (i = 0; i < sizeof SOURCES / sizeof SOURCES[0]; i++) {
        ifile_t *f = find(b, SOURCES[i].domain, SOURCES[i].path);
        if (f && matches(t, SOURCES[i].type)) {
            char *local = pjoin(b->root, f->stored);
            total += sqlite_count(env, local, SOURCES[i].countSql);
            free(local);
        }
    }
    (*env)->ReleaseStringUTFChars(env, type, t);
    return (jint)total;
}

JNIEXPORT jint JNICALL IB(xtGetKeyBagResult)(JNIEnv *env, jclass c, jobject h) { return 0; }

JNIEXPORT jint JNICALL IB(xtDecryptFile)(JNIEnv *env, jclass c, jobject h, jstring rel, jstring out,
        jstring scratch) {
    return -1;
}

/* ---------- v2: iPhone backup -> legacy XML that the importers read ---------- */
/*
 * XT2.LoadiOSBackup gives a source over a backup folder; CreateLegacyXMLOutput a sink file
 * (plus an attachments file, not written: MMS parts are not converted); XTSession.run writes
 * the chosen type: contacts as vCards, call log rows, calendar events, SMS threads.
 */
typedef struct { ibackup_t *backup; } isource_t;
typedef struct { char *path; } isink_t;
typedef struct { isource_t *source; isink_t *sink; int type, cancelled; } isession_t;

enum { T_CONTACTS = 1, T_CALLLOG = 2, T_CALENDAR = 4, T_MESSAGES = 5 };
#define MAC_EPOCH 978307200LL

static jobject long_handle(JNIEnv *env, void *p) {
    jclass cls = (*env)->FindClass(env, "java/lang/Long");
    return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(J)V"), (jlong)(intptr_t)p);
}

typedef struct { char **cells; int rows, cols; } table_t;

static void table_free(table_t *t) {
    int i;
    for (i = 0; i < t->rows * t->cols; i++) free(t->cells[i]);
    free(t->cells);
    t->cells = NULL;
    t->rows = 0;
}

static const char *cell(table_t *t, int r, int c) {
    const char *v = t->cells[r * t->cols + c];
    return v ? v : "";
}

/* Runs a query on the SQLite file (arg: one bound parameter, or NULL); every cell as text, a REAL
 * one read as a number (the cursor's text of it keeps six digits). */
static int db_query(JNIEnv *env, const char *file, const char *sql, const char *arg, int cols, table_t *t) {
    jclass dbClass = (*env)->FindClass(env, "android/database/sqlite/SQLiteDatabase");
    jclass cursorClass = (*env)->FindClass(env, "android/database/Cursor");
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    jobject db, cursor;
    jobjectArray args = NULL;
    jmethodID next, get, type, getDouble, closeCursor, closeDb;
    t->cells = NULL; t->rows = 0; t->cols = cols;
    db = (*env)->CallStaticObjectMethod(env, dbClass, (*env)->GetStaticMethodID(env, dbClass, "openDatabase",
            "(Ljava/lang/String;Landroid/database/sqlite/SQLiteDatabase$CursorFactory;I)Landroid/database/sqlite/SQLiteDatabase;"),
            (*env)->NewStringUTF(env, file), NULL, 1);
    if ((*env)->ExceptionCheck(env) || !db) { (*env)->ExceptionClear(env); return -1; }
    closeDb = (*env)->GetMethodID(env, dbClass, "close", "()V");
    if (arg) {
        args = (*env)->NewObjectArray(env, 1, stringClass, NULL);
        (*env)->SetObjectArrayElement(env, args, 0, (*env)->NewStringUTF(env, arg));
    }
    cursor = (*env)->CallObjectMethod(env, db, (*env)->GetMethodID(env, dbClass, "rawQuery",
            "(Ljava/lang/String;[Ljava/lang/String;)Landroid/database/Cursor;"),
            (*env)->NewStringUTF(env, sql), args);
    if ((*env)->ExceptionCheck(env) || !cursor) {
        (*env)->ExceptionClear(env);
        (*env)->CallVoidMethod(env, db, closeDb);
        return -1;
    }
    next = (*env)->GetMethodID(env, cursorClass, "moveToNext", "()Z");
    get = (*env)->GetMethodID(env, cursorClass, "getString", "(I)Ljava/lang/String;");
    type = (*env)->GetMethodID(env, cursorClass, "getType", "(I)I");
    getDouble = (*env)->GetMethodID(env, cursorClass, "getDouble", "(I)D");
    closeCursor = (*env)->GetMethodID(env, cursorClass, "close", "()V");
    while ((*env)->CallBooleanMethod(env, cursor, next)) {
        int c;
        t->cells = (char **)realloc(t->cells, sizeof(char *) * (size_t)(t->rows + 1) * cols);
        for (c = 0; c < cols; c++) {
            jstring v = NULL;
            char *s = NULL, num[40];
            if ((*env)->CallIntMethod(env, cursor, type, c) == 2 /* FIELD_TYPE_FLOAT */) {
                snprintf(num, sizeof num, "%.17g", (*env)->CallDoubleMethod(env, cursor, getDouble, c));
                s = strdup(num);
            } else {
                v = (jstring)(*env)->CallObjectMethod(env, cursor, get, c);
            }
            if (v) {
                const char *u = (*env)->GetStringUTFChars(env, v, NULL);
                s = strdup(u);
                (*env)->ReleaseStringUTFChars(env, v, u);
                (*env)->DeleteLocalRef(env, v);
            }
            t->cells[t->rows * cols + c] = s;
        }
        t->rows++;
    }
    (*env)->ExceptionClear(env);
    (*env)->CallVoidMethod(env, cursor, closeCursor);
    (*env)->CallVoidMethod(env, db, closeDb);
    (*env)->ExceptionClear(env);
    return 0;
}

static char *local_file(ibackup_t *b, const char *domain, const char *path) {
    ifile_t *f = find(b, domain, path);
    return f ? pjoin(b->root, f->stored) : NULL;
}

static void xml_text(FILE *out, const char *s) {
    for (; *s; s++) {
        if (*s == '<') fputs("&lt;", out);
        else if (*s == '>') fputs("&gt;", out);
        else if (*s == '&') fputs("&amp;", out);
        else fputc(*s, out);
    }
}

static void element(FILE *out, const char *name, const char *value) {
    fprintf(out, "<%s>", name);
    xml_text(out, value);
    fprintf(out, "</%s>", name);
}

/* vCard text escaping of ';', ',' and '\'. */
static void vcard_text(FILE *out, const char *s) {
    for (; *s; s++) {
        if (*s == ';' || *s == ',' || *s == '\\') fputc('\\', out);
        if (*s == '\n') { fputs("\\n", out); continue; }
        if (*s == '<') fputs("&lt;", out);
        else if (*s == '>') fputs("&gt;", out);
        else if (*s == '&') fputs("&amp;", out);
        else fputc(*s, out);
    }
}

/* "_$!<Mobile>!$_" -> "Mobile" */
static const char *label_name(const char *label, char *buf, size_t n) {
    const char *a = strstr(label, "<"), *z = strstr(label, ">");
    if (a && z && z > a) { snprintf(buf, n, "%.*s", (int)(z - a - 1), a + 1); return buf; }
    return label;
}

static int write_contacts(JNIEnv *env, ibackup_t *b, FILE *out) {
    char *db = local_file(b, "HomeDomain", "Library/AddressBook/AddressBook.sqlitedb");
    table_t people;
    int i;
    if (!db || db_query(env, db, "SELECT ROWID, First, Last, Middle, Prefix, Suffix, Organization FROM ABPerson",
                        NULL, 7, &people) != 0) { free(db); return -1; }
    for (i = 0; i < people.rows; i++) {
        table_t values;
        int v;
        fputs("<contact><vcard>BEGIN:VCARD\nVERSION:3.0\nN:", out);
        vcard_text(out, cell(&people, i, 2)); fputc(';', out);
        vcard_text(out, cell(&people, i, 1)); fputc(';', out);
        vcard_text(out, cell(&people, i, 3)); fputc(';', out);
        vcard_text(out, cell(&people, i, 4)); fputc(';', out);
        vcard_text(out, cell(&people, i, 5));
        fputs("\nFN:", out);
        vcard_text(out, cell(&people, i, 1));
        if (*cell(&people, i, 1) && *cell(&people, i, 2)) fputc(' ', out);
        vcard_text(out, cell(&people, i, 2));
        fputc('\n', out);
        if (*cell(&people, i, 6)) { fputs("ORG:", out); vcard_text(out, cell(&people, i, 6)); fputc('\n', out); }
        if (db_query(env, db, "SELECT mv.property, mv.value, l.value FROM ABMultiValue mv "
                     "LEFT JOIN ABMultiValueLabel l ON mv.label = l.ROWID WHERE mv.record_id = ?",
                     cell(&people, i, 0), 3, &values) == 0) {
            for (v = 0; v < values.rows; v++) {
                char buf[128];
                const char *property = cell(&values, v, 0);
                const char *label = label_name(cell(&values, v, 2), buf, sizeof buf);
                if (strcmp(property, "3") && strcmp(property, "4")) continue;
                fputs(!strcmp(property, "3") ? "TEL" : "EMAIL", out);
                if (*label) { fputs(";TYPE=", out); vcard_text(out, label); }
                fputc(':', out);
                vcard_text(out, cell(&values, v, 1));
                fputc('\n', out);
            }
            table_free(&values);
        }
        fputs("END:VCARD\n</vcard></contact>\n", out);
    }
    table_free(&people);
    free(db);
    return 0;
}

/* Call flags: bit 0 set for outgoing; an incoming call of no duration was missed. */
static int write_call_log(JNIEnv *env, ibackup_t *b, FILE *out) {
    char *db = local_file(b, "WirelessDomain", "Library/CallHistory/call_history.db");
    table_t calls;
    int i;
    if (!db || db_query(env, db, "SELECT address, date, duration, flags FROM call", NULL, 4, &calls) != 0) {
        free(db);
        return -1;
    }
    for (i = 0; i < calls.rows; i++) {
        char num[32];
        long long duration = atoll(cell(&calls, i, 2));
        int outgoing = atoi(cell(&calls, i, 3)) & 1;
        fputs("<call>", out);
        element(out, "address", cell(&calls, i, 0));
        snprintf(num, sizeof num, "%lld", duration * 1000);
        element(out, "duration", num);
        snprintf(num, sizeof num, "%lld", atoll(cell(&calls, i, 1)) * 1000);
        element(out, "timestamp", num);
        element(out, "type", outgoing ? "outgoing" : duration > 0 ? "incoming" : "missed");
        fputs("</call>\n", out);
    }
    table_free(&calls);
    free(db);
    return 0;
}

static void mac_ms(const char *seconds, char *buf, size_t n) {
    double s = atof(seconds);
    if (s > 1e11) s /= 1e9; /* newer databases count nanoseconds */
    snprintf(buf, n, "%lld", (long long)((s + MAC_EPOCH) * 1000));
}

static int write_calendar(JNIEnv *env, ibackup_t *b, FILE *out) {
    char *db = local_file(b, "HomeDomain", "Library/Calendar/Calendar.sqlitedb");
    table_t items;
    int i;
    if (!db || db_query(env, db, "SELECT ROWID, summary, start_date, end_date, all_day, description FROM CalendarItem",
                        NULL, 6, &items) != 0) { free(db); return -1; }
    for (i = 0; i < items.rows; i++) {
        char ms[32];
        fprintf(out, "<event id=\"%s\">", cell(&items, i, 0));
        element(out, "title", cell(&items, i, 1));
        mac_ms(cell(&items, i, 2), ms, sizeof ms);
        element(out, "startTimestamp", ms);
        mac_ms(cell(&items, i, 3), ms, sizeof ms);
        element(out, "endTimestamp", ms);
        element(out, "allDay", *cell(&items, i, 4) ? cell(&items, i, 4) : "0");
        element(out, "description", cell(&items, i, 5));
        fputs("</event>\n", out);
    }
    table_free(&items);
    free(db);
    return 0;
}

/* Each handle is an address and the thread of its messages; messages with attachments are MMS
 * and are left out. */
static int write_messages(JNIEnv *env, ibackup_t *b, FILE *out) {
    char *db = local_file(b, "HomeDomain", "Library/SMS/sms.db");
    table_t handles, messages;
    int i;
    if (!db || db_query(env, db, "SELECT ROWID, id FROM handle", NULL, 2, &handles) != 0) { free(db); return -1; }
    for (i = 0; i < handles.rows; i++) {
        fprintf(out, "<address id=\"%s\">", cell(&handles, i, 0));
        element(out, "address", cell(&handles, i, 1));
        fprintf(out, "</address>\n<thread id=\"%s\"><address>%s</address></thread>\n",
                cell(&handles, i, 0), cell(&handles, i, 0));
    }
    if (db_query(env, db, "SELECT m.ROWID, m.handle_id, m.text, m.date, m.is_from_me, m.is_read, h.id "
                 "FROM message m JOIN handle h ON m.handle_id = h.ROWID "
                 "WHERE m.ROWID NOT IN (SELECT message_id FROM message_attachment_join)",
                 NULL, 7, &messages) != 0 &&
        db_query(env, db, "SELECT m.ROWID, m.handle_id, m.text, m.date, m.is_from_me, m.is_read, h.id "
                 "FROM message m JOIN handle h ON m.handle_id = h.ROWID", NULL, 7, &messages) != 0) {
        table_free(&handles);
        free(db);
        return -1;
    }
    for (i = 0; i < messages.rows; i++) {
        char ms[32];
        fprintf(out, "<sms id=\"%s\">", cell(&messages, i, 0));
        element(out, "thread", cell(&messages, i, 1));
        element(out, "type", atoi(cell(&messages, i, 4)) ? "outgoing" : "incoming");
        element(out, "address", cell(&messages, i, 6));
        element(out, "text", cell(&messages, i, 2));
        mac_ms(cell(&messages, i, 3), ms, sizeof ms);
        element(out, "timestamp", ms);
        element(out, "read", *cell(&messages, i, 5) ? cell(&messages, i, 5) : "0");
        fputs("</sms>\n", out);
    }
    table_free(&messages);
    table_free(&handles);
    free(db);
    return 0;
}

#define V2(cls, name) Java_com_velnenor_xperiatransfer_libxt_v2_##cls##_##name

JNIEXPORT jobject JNICALL V2(XT2, xtjniXTLoadiOSBackup)(JNIEnv *env, jclass c, jstring path, jbyteArray pw) {
    jobject h = IB(xtCreateBackupInfo)(env, c, path, 0, NULL);
    return h;
}

JNIEXPORT jobject JNICALL V2(XT2, xtjniXTiOSBackupCreateMergeInput)(JNIEnv *env, jclass c, jobject backup) {
    isource_t *s;
    if (!backup) return NULL;
    s = (isource_t *)calloc(1, sizeof *s);
    s->backup = B(env, backup);
    return long_handle(env, s);
}

JNIEXPORT jobject JNICALL V2(XT2, xtjniXTCreateLegacyXMLOutput)(JNIEnv *env, jclass c, jstring uri, jstring option) {
    isink_t *k;
    const char *u;
    if (!uri) return NULL;
    k = (isink_t *)calloc(1, sizeof *k);
    u = (*env)->GetStringUTFChars(env, uri, NULL);
    k->path = strdup(u);
    (*env)->ReleaseStringUTFChars(env, uri, u);
    return long_handle(env, k);
}

JNIEXPORT jobject JNICALL V2(XT2, xtjniXTCreateLegacyXMLInput)(JNIEnv *env, jclass c, jstring uri,
        jbyteArray key, jbyteArray iv, jint reversed) {
    return NULL;
}

JNIEXPORT jobject JNICALL V2(XT2, xtjniXTCreateContactCallbackOutput)(JNIEnv *env, jclass c, jobject cb, jobject data) {
    return NULL;
}

JNIEXPORT jint JNICALL V2(ContentSource, xtjniXTSourceGetContentCount)(JNIEnv *env, jclass c, jobject input, jint type) {
    isource_t *s = (isource_t *)B(env, input);
    const char *name = type == T_CONTACTS ? "Contacts" : type == T_CALLLOG ? "CallLog"
            : type == T_CALENDAR ? "Calendar" : "Messages";
    return IB(xtGetContentCount)(env, c, long_handle(env, s->backup), (*env)->NewStringUTF(env, name));
}

JNIEXPORT jobject JNICALL V2(XTSession, xtjniXTCreateSession)(JNIEnv *env, jclass c) {
    return long_handle(env, calloc(1, sizeof(isession_t)));
}

JNIEXPORT jint JNICALL V2(XTSession, xtjniXTSessionAddInput)(JNIEnv *env, jclass c, jobject h, jobject input, jint type) {
    isession_t *s = (isession_t *)B(env, h);
    if (!input) return 1;
    s->source = (isource_t *)B(env, input);
    s->type = type;
    return 0;
}

JNIEXPORT jint JNICALL V2(XTSession, xtjniXTSessionAddOutput)(JNIEnv *env, jclass c, jobject h, jobject output, jint type) {
    isession_t *s = (isession_t *)B(env, h);
    if (!output || (s->type && s->type != type)) return 1;
    s->sink = (isink_t *)B(env, output);
    return 0;
}

JNIEXPORT jint JNICALL V2(XTSession, xtjniXTSessionRun)(JNIEnv *env, jclass c, jobject h) {
    isession_t *s = (isession_t *)B(env, h);
    FILE *out;
    int rc;
    if (!s->source || !s->sink || s->cancelled) return 1;
    out = fopen(s->sink->path, "wb");
    if (!out) return 1;
    fputs("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n", out);
    fputs(s->type == T_CALLLOG ? "<root>\n" : "<collection>\n", out);
    switch (s->type) {
    case T_CONTACTS: rc = write_contacts(env, s->source->backup, out); break;
    case T_CALLLOG: rc = write_call_log(env, s->source->backup, out); break;
    case T_CALENDAR: rc = write_calendar(env, s->source->backup, out); break;
    default: rc = write_messages(env, s->source->backup, out); break;
    }
    fputs(s->type == T_CALLLOG ? "</root>\n" : "</collection>\n", out);
    fclose(out);
    return rc == 0 ? 0 : 1;
}

JNIEXPORT void JNICALL V2(XTSession, xtjniXTSessionCancel)(JNIEnv *env, jclass c, jobject h) {
    ((isession_t *)B(env, h))->cancelled = 1;
}

JNIEXPORT void JNICALL V2(XTSession, xtjniXTSessionDestroy)(JNIEnv *env, jclass c, jobject h) {
    free(B(env, h));
}
