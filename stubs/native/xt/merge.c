/*
 * Stand-in for the absent native library libxt, its content-provider merger
 * (ContentProviderMerger): reads the received files (the containers xt.c writes, rows of named
 * columns) and hands every row back to Java to be written on the device:
 * - "Settings": each column of a row "system", "global" or "secure" becomes a call of
 *   ContentProviderMerger.outputSetting(area, key, value);
 * - "Wifi": each row is passed as an XTRow to the table handler that was set;
 * - other types (bookmarks): each row with "url" becomes outputBookmark(title, url).
 * Count 0 is what the callbacks accepted, count 1 what they refused.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "xt.h"

typedef struct {
    char *type;
    char **inputs;
    uint8_t **keys, **ivs;
    int *keylens, *ivlens, *compressed;
    int inputCount;
    jobject handler; /* global reference */
    int counts[2];
} merge_t;

static jobject mhandle(JNIEnv *env, void *p) {
    jclass cls = (*env)->FindClass(env, "java/lang/Long");
    return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(J)V"), (jlong)(intptr_t)p);
}

static merge_t *M(JNIEnv *env, jobject h) {
    jclass cls;
    if (!h) return NULL;
    cls = (*env)->FindClass(env, "java/lang/Long");
    return (merge_t *)(intptr_t)(*env)->CallLongMethod(env, h, (*env)->GetMethodID(env, cls, "longValue", "()J"));
}

static uint8_t *bytes(JNIEnv *env, jbyteArray a, int *len) {
    uint8_t *r;
    *len = 0;
    if (!a) return NULL;
    *len = (*env)->GetArrayLength(env, a);
    r = (uint8_t *)xt_malloc((size_t)*len);
    (*env)->GetByteArrayRegion(env, a, 0, *len, (jbyte *)r);
    return r;
}

/* ---------- reading the rows of xt.c's XML ---------- */
typedef struct { char *name, *value; } col_t;
typedef struct { char *name; col_t *cols; int count; } row_t;

/* Copies the text up to the terminator, resolving the five XML entities. */
static char *unescape(const char *s, const char *end) {
    char *r = (char *)xt_malloc((size_t)(end - s) + 1), *o = r;
    while (s < end) {
        if (*s == '&') {
            if (!strncmp(s, "&lt;", 4)) { *o++ = '<'; s += 4; continue; }
            if (!strncmp(s, "&gt;", 4)) { *o++ = '>'; s += 4; continue; }
            if (!strncmp(s, "&amp;", 5)) { *o++ = '&'; s += 5; continue; }
            if (!strncmp(s, "&quot;", 6)) { *o++ = '"'; s += 6; continue; }
            if (!strncmp(s, "&apos;", 6)) { *o++ = '\''; s += 6; continue; }
        }
        *o++ = *s++;
    }
    *o = 0;
    return r;
}

static char *attr(const char *tag, const char *tagEnd, const char *name) {
    char key[64];
    const char *a, *z;
    snprintf(key, sizeof key, "%s=\"", name);
    a = strstr(tag, key);
    if (!a || a > tagEnd) return NULL;
    a += strlen(key);
    z = strchr(a, '"');
    return z ? unescape(a, z) : NULL;
}

/* Calls back for every row of the document. */
static void each_row(const char *xml, void (*fn)(JNIEnv *, merge_t *, row_t *), JNIEnv *env, merge_t *m) {
    const char *p = xml;
    while ((p = strstr(p, "<row ")) != NULL) {
        const char *tagEnd = strchr(p, '>'), *rowEnd = strstr(p, "</row>"), *c;
        row_t row = {0};
        int i;
        if (!tagEnd || !rowEnd) break;
        row.name = attr(p, tagEnd, "name");
        for (c = tagEnd; (c = strstr(c, "<column ")) != NULL && c < rowEnd;) {
            const char *cEnd = strchr(c, '>');
            char *isNull = attr(c, cEnd, "null");
            col_t col;
            col.name = attr(c, cEnd, "name");
            if (isNull || cEnd[-1] == '/') {
                col.value = NULL;
                c = cEnd + 1;
            } else {
                const char *close = strstr(cEnd, "</column>");
                col.value = unescape(cEnd + 1, close);
                c = close + 9;
            }
            free(isNull);
            row.cols = (col_t *)realloc(row.cols, sizeof(col_t) * (size_t)(row.count + 1));
            row.cols[row.count++] = col;
        }
        fn(env, m, &row);
        for (i = 0; i < row.count; i++) { free(row.cols[i].name); free(row.cols[i].value); }
        free(row.cols);
        free(row.name);
        p = rowEnd + 6;
    }
}

static const char *column(row_t *row, const char *name) {
    int i;
    for (i = 0; i < row->count; i++)
        if (row->cols[i].name && !strcmp(row->cols[i].name, name)) return row->cols[i].value;
    return NULL;
}

static jstring jstr_or_null(JNIEnv *env, const char *s) { return s ? (*env)->NewStringUTF(env, s) : NULL; }

static void count(merge_t *m, int accepted) { m->counts[accepted > 0 ? 0 : 1]++; }

static void setting_row(JNIEnv *env, merge_t *m, row_t *row) {
    jclass cls = (*env)->FindClass(env, "com/velnenor/xperiatransfer/libxt/ContentProviderMerger");
    jmethodID out = (*env)->GetStaticMethodID(env, cls, "outputSetting",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)I");
    int i;
    for (i = 0; i < row->count; i++) {
        jint r = (*env)->CallStaticIntMethod(env, cls, out, jstr_or_null(env, row->name),
                jstr_or_null(env, row->cols[i].name), jstr_or_null(env, row->cols[i].value));
        if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); r = 0; }
        count(m, r);
    }
}

static void bookmark_row(JNIEnv *env, merge_t *m, row_t *row) {
    jclass cls = (*env)->FindClass(env, "com/velnenor/xperiatransfer/libxt/ContentProviderMerger");
    jmethodID out = (*env)->GetStaticMethodID(env, cls, "outputBookmark",
            "(Ljava/lang/String;Ljava/lang/String;)I");
    const char *url = column(row, "url");
    jint r;
    if (!url) return;
    r = (*env)->CallStaticIntMethod(env, cls, out, jstr_or_null(env, column(row, "title")),
            (*env)->NewStringUTF(env, url));
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); r = 0; }
    count(m, r);
}

static void wifi_row(JNIEnv *env, merge_t *m, row_t *row) {
    jclass rowClass = (*env)->FindClass(env, "com/velnenor/xperiatransfer/libxt/XTRow");
    jclass colClass = (*env)->FindClass(env, "com/velnenor/xperiatransfer/libxt/XTColumn");
    jclass handlerClass = (*env)->FindClass(env, "com/velnenor/xperiatransfer/libxt/XTTableHandler");
    jobject jrow;
    jint r;
    int i;
    if (!m->handler) return;
    jrow = (*env)->NewObject(env, rowClass, (*env)->GetMethodID(env, rowClass, "<init>", "()V"));
    (*env)->SetObjectField(env, jrow, (*env)->GetFieldID(env, rowClass, "name", "Ljava/lang/String;"),
            jstr_or_null(env, row->name));
    for (i = 0; i < row->count; i++) {
        jobject col = (*env)->NewObject(env, colClass, (*env)->GetMethodID(env, colClass, "<init>", "()V"));
        (*env)->SetObjectField(env, col, (*env)->GetFieldID(env, colClass, "name", "Ljava/lang/String;"),
                jstr_or_null(env, row->cols[i].name));
        if (row->cols[i].value) {
            (*env)->CallVoidMethod(env, col, (*env)->GetMethodID(env, colClass, "setStringValue",
                    "(Ljava/lang/String;)V"), (*env)->NewStringUTF(env, row->cols[i].value));
        }
        (*env)->CallBooleanMethod(env, jrow, (*env)->GetMethodID(env, rowClass, "addColumn",
                "(Lcom/velnenor/xperiatransfer/libxt/XTColumn;)Z"), col);
    }
    r = (*env)->CallIntMethod(env, m->handler, (*env)->GetMethodID(env, handlerClass, "handleRow",
            "(Lcom/velnenor/xperiatransfer/libxt/XTRow;)I"), jrow);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); r = 0; }
    count(m, r);
}

#define PM(name) Java_com_velnenor_xperiatransfer_libxt_ContentProviderMerger_##name

JNIEXPORT jobject JNICALL PM(xtCreateSession)(JNIEnv *env, jclass c, jstring type) {
    merge_t *m;
    const char *t;
    if (!type) return NULL;
    m = (merge_t *)calloc(1, sizeof *m);
    t = (*env)->GetStringUTFChars(env, type, NULL);
    m->type = strdup(t);
    (*env)->ReleaseStringUTFChars(env, type, t);
    return mhandle(env, m);
}

JNIEXPORT void JNICALL PM(xtAddInput)(JNIEnv *env, jclass c, jobject h, jstring path, jbyteArray key,
        jbyteArray iv, jint compressed) {
    merge_t *m = M(env, h);
    const char *p;
    int n = m->inputCount + 1;
    if (!path) return;
    m->inputs = (char **)realloc(m->inputs, sizeof(char *) * n);
    m->keys = (uint8_t **)realloc(m->keys, sizeof(uint8_t *) * n);
    m->ivs = (uint8_t **)realloc(m->ivs, sizeof(uint8_t *) * n);
    m->keylens = (int *)realloc(m->keylens, sizeof(int) * n);
    m->ivlens = (int *)realloc(m->ivlens, sizeof(int) * n);
    m->compressed = (int *)realloc(m->compressed, sizeof(int) * n);
    p = (*env)->GetStringUTFChars(env, path, NULL);
    m->inputs[m->inputCount] = strdup(p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    m->keys[m->inputCount] = bytes(env, key, &m->keylens[m->inputCount]);
    m->ivs[m->inputCount] = bytes(env, iv, &m->ivlens[m->inputCount]);
    m->compressed[m->inputCount] = compressed;
    m->inputCount = n;
}

/* iPhone sources are not read by the stand-in's merger. */
JNIEXPORT void JNICALL PM(xtAddIOSInput)(JNIEnv *env, jclass c, jobject h, jstring path, jobject info) { }

/* Inputs written by the stand-in carry their own IV; a legacy key is not needed for them. */
JNIEXPORT void JNICALL PM(xtSetLegacyEncryption)(JNIEnv *env, jclass c, jobject h, jbyteArray key, jbyteArray iv) { }

JNIEXPORT void JNICALL PM(xtSetTableHandler)(JNIEnv *env, jclass c, jobject h, jobject handler) {
    merge_t *m = M(env, h);
    if (m->handler) (*env)->DeleteGlobalRef(env, m->handler);
    m->handler = handler ? (*env)->NewGlobalRef(env, handler) : NULL;
}

JNIEXPORT void JNICALL PM(xtRunMerge)(JNIEnv *env, jclass c, jobject h) {
    merge_t *m = M(env, h);
    int i;
    for (i = 0; i < m->inputCount; i++) {
        size_t len;
        int rc;
        uint8_t *xml = xt_read_plain(m->inputs[i], m->keys[i], m->keylens[i], m->ivs[i], m->ivlens[i],
                                     m->compressed[i], &len, &rc);
        if (!xml) continue;
        xml = (uint8_t *)realloc(xml, len + 1);
        xml[len] = 0;
        if (!strcmp(m->type, "Settings")) each_row((char *)xml, setting_row, env, m);
        else if (!strcmp(m->type, "Wifi")) each_row((char *)xml, wifi_row, env, m);
        else each_row((char *)xml, bookmark_row, env, m);
        free(xml);
    }
}

JNIEXPORT jint JNICALL PM(xtGetCount)(JNIEnv *env, jclass c, jobject h, jint which) {
    merge_t *m = M(env, h);
    return which == 0 || which == 1 ? m->counts[which] : 0;
}

JNIEXPORT void JNICALL PM(xtDestroySession)(JNIEnv *env, jclass c, jobject h) {
    merge_t *m = M(env, h);
    int i;
    if (!m) return;
    for (i = 0; i < m->inputCount; i++) { free(m->inputs[i]); free(m->keys[i]); free(m->ivs[i]); }
    free(m->inputs); free(m->keys); free(m->ivs); free(m->keylens); free(m->ivlens); free(m->compressed);
    if (m->handler) (*env)->DeleteGlobalRef(env, m->handler);
    free(m->type);
    free(m);
}
