/*
 * Stand-in for the absent native library libxt, its "v2" extraction API (Extractor): a content
 * session writes each content file into the target directory as XML
 * (<collection type=".." sub="..."><row name="..">(<column name="..">value</column>)*</row>..),
 * and files handed over with their data (media, attachments) beside it in "<file name>_files/".
 * The content encryption and compression names are recorded as attributes; the stand-in writes
 * the data plain.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include "xt.h"

typedef struct {
    char *dir;
} xsession_t;

typedef struct {
    xsession_t *session;
    char *type;
} xcontent_t;

typedef struct {
    FILE *xml;
    char *filesDir;
    FILE *data;
    int rowOpen;
} xfile_t;

static jobject handle(JNIEnv *env, void *p) {
    jclass cls = (*env)->FindClass(env, "java/lang/Long");
    return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(J)V"), (jlong)(intptr_t)p);
}

static void *unhandle(JNIEnv *env, jobject h) {
    jclass cls;
    if (!h) return NULL;
    cls = (*env)->FindClass(env, "java/lang/Long");
    return (void *)(intptr_t)(*env)->CallLongMethod(env, h, (*env)->GetMethodID(env, cls, "longValue", "()J"));
}

static char *str(JNIEnv *env, jstring s) {
    const char *c;
    char *r;
    if (!s) return NULL;
    c = (*env)->GetStringUTFChars(env, s, NULL);
    r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static void put_xml(FILE *f, const char *s) {
    for (; s && *s; s++) {
        switch (*s) {
        case '<': fputs("&lt;", f); break;
        case '>': fputs("&gt;", f); break;
        case '&': fputs("&amp;", f); break;
        case '"': fputs("&quot;", f); break;
        default: fputc(*s, f);
        }
    }
}

#define EX(name) Java_com_velnenor_xperiatransfer_libxt_v2_Extractor_##name

JNIEXPORT jobject JNICALL EX(xtextCreateContentSession)(JNIEnv *env, jclass c, jstring dir,
        jstring appName, jstring appVersion, jstring xtVersion, jstring deviceVersion, jstring api,
        jstring manufacturer, jstring model, jstring product, jstring build) {
    xsession_t *s;
    char *d = str(env, dir);
    if (!d) return NULL;
    mkdir(d, 0755);
    s = (xsession_t *)calloc(1, sizeof *s);
    s->dir = d;
    return handle(env, s);
}

JNIEXPORT void JNICALL EX(xtextDestroyContentSession)(JNIEnv *env, jclass c, jobject h) {
    xsession_t *s = (xsession_t *)unhandle(env, h);
    if (s) { free(s->dir); free(s); }
}

JNIEXPORT jobject JNICALL EX(xtextNewContent)(JNIEnv *env, jclass c, jobject h, jstring type, jlong version) {
    xcontent_t *ct;
    xsession_t *s = (xsession_t *)unhandle(env, h);
    if (!s) return NULL;
    ct = (xcontent_t *)calloc(1, sizeof *ct);
    ct->session = s;
    ct->type = str(env, type);
    return handle(env, ct);
}

JNIEXPORT void JNICALL EX(xtextReleaseContent)(JNIEnv *env, jclass c, jobject h) {
    xcontent_t *ct = (xcontent_t *)unhandle(env, h);
    if (ct) { free(ct->type); free(ct); }
}

JNIEXPORT jobject JNICALL EX(xtextStartContentFile)(JNIEnv *env, jclass c, jobject h, jstring fileName,
        jstring subContent, jboolean primary, jstring fileType, jstring encryption, jbyteArray salt,
        jstring compression) {
    xcontent_t *ct = (xcontent_t *)unhandle(env, h);
    char *name = str(env, fileName), *sub = str(env, subContent), *enc = str(env, encryption),
         *comp = str(env, compression), *path;
    size_t n;
    xfile_t *f = NULL;
    if (!ct || !name) goto done;
    n = strlen(ct->session->dir) + strlen(name) + 16;
    path = (char *)xt_malloc(n);
    snprintf(path, n, "%s/%s", ct->session->dir, name);
    f = (xfile_t *)calloc(1, sizeof *f);
    f->xml = fopen(path, "wb");
    if (!f->xml) { free(path); free(f); f = NULL; goto done; }
    f->filesDir = (char *)xt_malloc(n);
    snprintf(f->filesDir, n, "%s_files", path);
    free(path);
    fputs("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<collection type=\"", f->xml);
    put_xml(f->xml, ct->type);
    fputs("\" sub=\"", f->xml);
    put_xml(f->xml, sub);
    fprintf(f->xml, "\" primary=\"%s\" encryption=\"", primary ? "true" : "false");
    put_xml(f->xml, enc);
    fputs("\" compression=\"", f->xml);
    put_xml(f->xml, comp);
    fputs("\">\n", f->xml);
done:
    free(name); free(sub); free(enc); free(comp);
    return f ? handle(env, f) : NULL;
}

static void end_data(xfile_t *f) {
    if (f->data) { fclose(f->data); f->data = NULL; }
}

JNIEXPORT void JNICALL EX(xtextReleaseContentFile)(JNIEnv *env, jclass c, jobject h) {
    xfile_t *f = (xfile_t *)unhandle(env, h);
    if (!f) return;
    end_data(f);
    if (f->rowOpen) fputs(" </row>\n", f->xml);
    fputs("</collection>\n", f->xml);
    fclose(f->xml);
    free(f->filesDir);
    free(f);
}

JNIEXPORT void JNICALL EX(xtextSetRowCounter)(JNIEnv *env, jclass c, jobject h, jstring rowName) {
}

static void begin_row(JNIEnv *env, jobject h, jstring rowName, const char *attr) {
    xfile_t *f = (xfile_t *)unhandle(env, h);
    char *n = str(env, rowName);
    if (f->rowOpen) fputs(" </row>\n", f->xml);
    fputs(" <row name=\"", f->xml);
    put_xml(f->xml, n);
    fputs("\"", f->xml);
    fputs(attr, f->xml);
    fputs(">\n", f->xml);
    f->rowOpen = 1;
    free(n);
}

JNIEXPORT void JNICALL EX(xtextInputBeginRow)(JNIEnv *env, jclass c, jobject h, jstring rowName) {
    begin_row(env, h, rowName, "");
}

JNIEXPORT void JNICALL EX(xtextInputBeginDictionaryRow)(JNIEnv *env, jclass c, jobject h, jstring rowName) {
    begin_row(env, h, rowName, " dictionary=\"true\"");
}

JNIEXPORT void JNICALL EX(xtextFinishRow)(JNIEnv *env, jclass c, jobject h) {
    xfile_t *f = (xfile_t *)unhandle(env, h);
    end_data(f);
    if (f->rowOpen) fputs(" </row>\n", f->xml);
    f->rowOpen = 0;
}

static void column(JNIEnv *env, jobject h, jstring name, const char *attr, const char *value) {
    xfile_t *f = (xfile_t *)unhandle(env, h);
    char *n = str(env, name);
    fputs("  <column name=\"", f->xml);
    put_xml(f->xml, n);
    fputs("\"", f->xml);
    fputs(attr, f->xml);
    if (value) {
        fputs(">", f->xml);
        put_xml(f->xml, value);
        fputs("</column>\n", f->xml);
    } else {
        fputs("/>\n", f->xml);
    }
    free(n);
}

JNIEXPORT void JNICALL EX(xtextInputColumnNull)(JNIEnv *env, jclass c, jobject h, jstring name) {
    column(env, h, name, " null=\"true\"", NULL);
}

static void blob(JNIEnv *env, jobject h, jstring name, jbyteArray value, int len) {
    static const char *hex = "0123456789abcdef";
    char *text;
    jbyte *p;
    int i;
    if (!value) { column(env, h, name, " null=\"true\"", NULL); return; }
    p = (*env)->GetByteArrayElements(env, value, NULL);
    text = (char *)xt_malloc(2 * (size_t)len + 1);
    for (i = 0; i < len; i++) {
        text[2 * i] = hex[((unsigned char)p[i]) >> 4];
        text[2 * i + 1] = hex[p[i] & 15];
    }
    text[2 * len] = 0;
    (*env)->ReleaseByteArrayElements(env, value, p, JNI_ABORT);
    column(env, h, name, " encoding=\"hex\"", text);
    free(text);
}

JNIEXPORT void JNICALL EX(xtextInputColumnBlob)(JNIEnv *env, jclass c, jobject h, jstring name, jbyteArray value) {
    blob(env, h, name, value, value ? (*env)->GetArrayLength(env, value) : 0);
}

JNIEXPORT void JNICALL EX(xtextInputColumnBlobLength)(JNIEnv *env, jclass c, jobject h, jstring name,
        jbyteArray value, jint len) {
    blob(env, h, name, value, len);
}

JNIEXPORT void JNICALL EX(xtextInputColumnDouble)(JNIEnv *env, jclass c, jobject h, jstring name, jdouble v) {
    char buf[64];
    snprintf(buf, sizeof buf, "%.17g", v);
    column(env, h, name, "", buf);
}

JNIEXPORT void JNICALL EX(xtextInputColumnInteger)(JNIEnv *env, jclass c, jobject h, jstring name, jlong v) {
    char buf[32];
    snprintf(buf, sizeof buf, "%lld", (long long)v);
    column(env, h, name, "", buf);
}

JNIEXPORT void JNICALL EX(xtextInputColumnString)(JNIEnv *env, jclass c, jobject h, jstring name, jstring v) {
    char *s = str(env, v);
    if (s) column(env, h, name, "", s); else column(env, h, name, " null=\"true\"", NULL);
    free(s);
}

/* The file's data follows with xtextInputWriteData; it is stored under <file>_files/<name>. */
JNIEXPORT void JNICALL EX(xtextInputBeginFile)(JNIEnv *env, jclass c, jobject h, jstring fileName,
        jlong length, jlong platformSpecific) {
    xfile_t *f = (xfile_t *)unhandle(env, h);
    char *n = str(env, fileName), *base, *path;
    size_t len;
    end_data(f);
    if (!n) return;
    base = strrchr(n, '/') ? strrchr(n, '/') + 1 : n;
    mkdir(f->filesDir, 0755);
    len = strlen(f->filesDir) + strlen(base) + 2;
    path = (char *)xt_malloc(len);
    snprintf(path, len, "%s/%s", f->filesDir, base);
    f->data = fopen(path, "wb");
    fputs("  <file name=\"", f->xml);
    put_xml(f->xml, n);
    fprintf(f->xml, "\" length=\"%lld\" stored=\"", (long long)length);
    put_xml(f->xml, base);
    fputs("\"/>\n", f->xml);
    free(path);
    free(n);
}

JNIEXPORT void JNICALL EX(xtextInputWriteData)(JNIEnv *env, jclass c, jobject h, jbyteArray data, jint len) {
    xfile_t *f = (xfile_t *)unhandle(env, h);
    jbyte *p;
    if (!f->data || !data) return;
    p = (*env)->GetByteArrayElements(env, data, NULL);
    fwrite(p, 1, (size_t)len, f->data);
    (*env)->ReleaseByteArrayElements(env, data, p, JNI_ABORT);
}
