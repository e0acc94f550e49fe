/*
 * Stand-in for the absent native library libsics (JNI): the iCloud backup client state machine
 * that SiCSSession drives. Instead of the cloud it serves backups from a folder on this machine,
 * named by the system property "sics.backup.dir" (or the environment variable SICS_BACKUP_DIR):
 *   <dir>/account                 optional: first line the user name, second the password;
 *                                 a third line asks for two-factor with that code, sent to one
 *                                 of the trusted devices named on the lines after it
 *   <dir>/<udid>/Info.txt         lines name=..., device=..., os=...
 *   <dir>/<udid>/<Domain>-<path>  the backup's files, e.g. HomeDomain-Library/SMS/sms.db
 * The steps: user login -> (two-factor: trusted device -> code) -> backup choice -> target
 * directory -> file list (progress 1.0) -> each runStep copies the files asked for with
 * inputCloudFile* into the target directory, its progress the share of their bytes copied.
 */
#include <jni.h>
#include <dirent.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <errno.h>

enum { ST_IDLE, ST_IN_PROGRESS, ST_REQUIRE_INPUT, ST_CANCELED, ST_FINISHED, ST_ERROR };
enum { IN_NONE, IN_TARGET_DIR, IN_USER_LOGIN, IN_TRUSTED_DEVICE, IN_AUTH_CODE, IN_TWO_FACTOR,
       IN_DATA_CLASS, IN_BACKUP_INDEX, IN_CLOUD_FILES };
enum { ERR_NONE = 0, ERR_UNKNOWN = 1, ERR_NOT_AUTHORIZED = 2, ERR_CODE = 5, ERR_CONNECTION = 7 };
enum { FS_IDLE, FS_WILL_DOWNLOAD, FS_DOWNLOADED, FS_FAILED, FS_NOT_FOUND };
enum { STAGE_LOGIN, STAGE_DEVICE, STAGE_CODE, STAGE_BACKUP, STAGE_TARGET, STAGE_FILES };

typedef struct { char *udid, *name, *device, *os; int64_t size, date; } backup_t;
typedef struct { char *rel; int64_t size, date; int status; char *target; } file_t;

typedef struct {
    char *root;
    int stage, state, error, cancelled;
    double progress;
    char *user, *password, *targetDir;
    int loginGiven, backupGiven, targetGiven, deviceGiven, codeGiven;
    long backupIndex, deviceIndex;
    char *code, *codeInput, **devices; int deviceCount;
    int64_t copied, total;
    backup_t *backups; int backupCount;
    file_t *files; int fileCount, fileCap;
} sics_t;

static jobject make_handle(JNIEnv *env, void *p) {
    jclass cls = (*env)->FindClass(env, "java/lang/Long");
    return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(J)V"), (jlong)(intptr_t)p);
}

static sics_t *H(JNIEnv *env, jobject h) {
    jclass cls;
    if (!h) return NULL;
    cls = (*env)->FindClass(env, "java/lang/Long");
    return (sics_t *)(intptr_t)(*env)->CallLongMethod(env, h, (*env)->GetMethodID(env, cls, "longValue", "()J"));
}

static char *jstr(JNIEnv *env, jstring s) {
    const char *c;
    char *r;
    if (!s) return NULL;
    c = (*env)->GetStringUTFChars(env, s, NULL);
    r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static char *join(const char *a, const char *b) {
    size_t n = strlen(a) + strlen(b) + 2;
    char *r = (char *)malloc(n);
    snprintf(r, n, "%s/%s", a, b);
    return r;
}

static char *backup_root(JNIEnv *env) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring v = (jstring)(*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, "sics.backup.dir"));
    if (v) return jstr(env, v);
    return getenv("SICS_BACKUP_DIR") ? strdup(getenv("SICS_BACKUP_DIR")) : NULL;
}

static char *read_line(FILE *f) {
    char buf[1024];
    size_t n;
    if (!fgets(buf, sizeof buf, f)) return strdup("");
    n = strlen(buf);
    while (n && (buf[n - 1] == '\n' || buf[n - 1] == '\r')) buf[--n] = 0;
    return strdup(buf);
}

static int64_t tree_size(const char *path) {
    struct stat st;
    DIR *d;
    struct dirent *e;
    int64_t total = 0;
    if (stat(path, &st) != 0) return 0;
    if (!S_ISDIR(st.st_mode)) return st.st_size;
    d = opendir(path);
    while (d && (e = readdir(d))) {
        char *p;
        if (!strcmp(e->d_name, ".") || !strcmp(e->d_name, "..")) continue;
        p = join(path, e->d_name);
        total += tree_size(p);
        free(p);
    }
    if (d) closedir(d);
    return total;
}

static void load_backups(sics_t *s) {
    DIR *d = opendir(s->root);
    struct dirent *e;
    while (d && (e = readdir(d))) {
        char *dir, *info;
        struct stat st;
        FILE *f;
        backup_t *b;
        if (e->d_name[0] == '.') continue;
        dir = join(s->root, e->d_name);
        if (stat(dir, &st) != 0 || !S_ISDIR(st.st_mode)) { free(dir); continue; }
        s->backups = (backup_t *)realloc(s->backups, sizeof(backup_t) * (s->backupCount + 1));
        b = &s->backups[s->backupCount++];
        memset(b, 0, sizeof *b);
        b->udid = strdup(e->d_name);
        b->date = (int64_t)st.st_mtime * 1000;
        b->size = tree_size(dir);
        info = join(dir, "Info.txt");
        f = fopen(info, "r");
        while (f && !feof(f)) {
            char *line = read_line(f);
            if (!strncmp(line, "name=", 5)) b->name = strdup(line + 5);
            else if (!strncmp(line, "device=", 7)) b->device = strdup(line + 7);
            else if (!strncmp(line, "os=", 3)) b->os = strdup(line + 3);
            free(line);
        }
        if (f) fclose(f);
        free(info);
        free(dir);
    }
    if (d) closedir(d);
}

static void add_files(sics_t *s, const char *base, const char *rel) {
    char *path = rel[0] ? join(base, rel) : strdup(base);
    DIR *d = opendir(path);
    struct dirent *e;
    while (d && (e = readdir(d))) {
        char *childRel, *child;
        struct stat st;
        if (e->d_name[0] == '.' || (!rel[0] && !strcmp(e->d_name, "Info.txt"))) continue;
        childRel = rel[0] ? join(rel, e->d_name) : strdup(e->d_name);
        child = join(base, childRel);
        if (stat(child, &st) == 0 && S_ISDIR(st.st_mode)) {
            add_files(s, base, childRel);
            free(childRel);
        } else if (stat(child, &st) == 0) {
            if (s->fileCount == s->fileCap) {
                s->fileCap = s->fileCap ? s->fileCap * 2 : 16;
                s->files = (file_t *)realloc(s->files, sizeof(file_t) * s->fileCap);
            }
            s->files[s->fileCount].rel = childRel;
            s->files[s->fileCount].size = st.st_size;
            s->files[s->fileCount].date = (int64_t)st.st_mtime * 1000;
            s->files[s->fileCount].status = FS_IDLE;
            s->files[s->fileCount].target = NULL;
            s->fileCount++;
        } else {
            free(childRel);
        }
        free(child);
    }
    if (d) closedir(d);
    free(path);
}

static file_t *find_file(sics_t *s, const char *rel) {
    int i;
    for (i = 0; rel && i < s->fileCount; i++)
        if (!strcmp(s->files[i].rel, rel)) return &s->files[i];
    return NULL;
}

static int make_dirs(const char *path) {
    char *p = strdup(path), *c;
    for (c = p + 1; *c; c++) {
        if (*c == '/') { *c = 0; mkdir(p, 0755); *c = '/'; }
    }
    free(p);
    return 0;
}

static int copy_file(sics_t *s, const char *from, const char *to) {
    FILE *in = fopen(from, "rb"), *out;
    char buf[65536];
    size_t n;
    if (!in) return -1;
    make_dirs(to);
    out = fopen(to, "wb");
    if (!out) { fclose(in); return -1; }
    while ((n = fread(buf, 1, sizeof buf, in)) > 0) {
        if (fwrite(buf, 1, n, out) != n) { fclose(in); fclose(out); return -1; }
        s->copied += n;
        s->progress = (double)s->copied / s->total;
    }
    fclose(in);
    return fclose(out);
}

static int require(sics_t *s) {
    s->state = ST_REQUIRE_INPUT;
    return s->state;
}

static int fail(sics_t *s, int error) {
    s->error = error;
    s->state = ST_ERROR;
    return s->state;
}

static int check_login(sics_t *s) {
    char *path = join(s->root, "account");
    FILE *f = fopen(path, "r");
    int ok = s->user && s->user[0] && s->password;
    free(path);
    if (ok && f) {
        char *u = read_line(f), *p = read_line(f);
        ok = !strcmp(u, s->user) && !strcmp(p, s->password);
        free(u); free(p);
        s->code = read_line(f);
        if (!s->code[0]) { free(s->code); s->code = NULL; }
        while (ok && s->code && !feof(f)) {
            char *name = read_line(f);
            if (!name[0]) { free(name); continue; }
            s->devices = (char **)realloc(s->devices, sizeof(char *) * (s->deviceCount + 1));
            s->devices[s->deviceCount++] = name;
        }
    }
    if (f) fclose(f);
    return ok;
}

static int run_step(sics_t *s) {
    if (s->cancelled) { s->cancelled = 0; s->state = ST_CANCELED; return s->state; }
    if (s->state == ST_ERROR) return s->state;
    switch (s->stage) {
    case STAGE_LOGIN: {
        struct stat st;
        if (!s->loginGiven) return require(s);
        if (!s->root || stat(s->root, &st) != 0) return fail(s, ERR_CONNECTION);
        if (!check_login(s)) { s->loginGiven = 0; return fail(s, ERR_NOT_AUTHORIZED); }
        load_backups(s);
        s->stage = s->code ? STAGE_DEVICE : STAGE_BACKUP;
        return require(s);
    }
    case STAGE_DEVICE:
        if (!s->deviceGiven) return require(s);
        if (s->deviceIndex < 0 || s->deviceIndex >= s->deviceCount) { s->deviceGiven = 0; return fail(s, ERR_UNKNOWN); }
        s->stage = STAGE_CODE;
        return require(s);
    case STAGE_CODE:
        if (!s->codeGiven) return require(s);
        s->codeGiven = 0;
        if (strcmp(s->codeInput, s->code)) return fail(s, ERR_CODE);
        s->stage = STAGE_BACKUP;
        return require(s);
    case STAGE_BACKUP:
        if (!s->backupGiven) return require(s);
        if (s->backupIndex < 0 || s->backupIndex >= s->backupCount) { s->backupGiven = 0; return fail(s, ERR_UNKNOWN); }
        s->stage = STAGE_TARGET;
        return require(s);
    case STAGE_TARGET: {
        char *dir;
        if (!s->targetGiven) return require(s);
        dir = join(s->root, s->backups[s->backupIndex].udid);
        add_files(s, dir, "");
        free(dir);
        s->stage = STAGE_FILES;
        s->progress = 1.0;
        return require(s);
    }
    default: {
        /* Copy every file asked for; the session then waits for more files. */
        int i;
        char *base = join(s->root, s->backups[s->backupIndex].udid);
        s->copied = s->total = 0;
        for (i = 0; i < s->fileCount; i++) if (s->files[i].status == FS_WILL_DOWNLOAD) s->total += s->files[i].size;
        for (i = 0; i < s->fileCount; i++) {
            file_t *f = &s->files[i];
            char *from, *to;
            if (f->status != FS_WILL_DOWNLOAD) continue;
            from = join(base, f->rel);
            to = f->target ? strdup(f->target) : join(s->targetDir, f->rel);
            f->status = copy_file(s, from, to) == 0 ? FS_DOWNLOADED : FS_FAILED;
            free(from); free(to);
        }
        free(base);
        s->progress = 1.0;
        return require(s);
    }
    }
}

static int required_input(sics_t *s) {
    if (s->state != ST_REQUIRE_INPUT) return IN_NONE;
    switch (s->stage) {
    case STAGE_LOGIN: return IN_USER_LOGIN;
    case STAGE_DEVICE: return IN_TRUSTED_DEVICE;
    case STAGE_CODE: return IN_AUTH_CODE;
    case STAGE_BACKUP: return IN_BACKUP_INDEX;
    case STAGE_TARGET: return IN_TARGET_DIR;
    default: return IN_CLOUD_FILES;
    }
}

#define J(name) Java_com_velnenor_xperiatransfer_libsics_SiCSSession_##name

JNIEXPORT jobject JNICALL J(sicsCreateSession)(JNIEnv *env, jclass c) {
    sics_t *s = (sics_t *)calloc(1, sizeof(sics_t));
    s->root = backup_root(env);
    s->state = ST_IDLE;
    return make_handle(env, s);
}

JNIEXPORT void JNICALL J(sicsDestroySession)(JNIEnv *env, jclass c, jobject h) {
    sics_t *s = H(env, h);
    int i;
    if (!s) return;
    for (i = 0; i < s->backupCount; i++) {
        free(s->backups[i].udid); free(s->backups[i].name); free(s->backups[i].device); free(s->backups[i].os);
    }
    for (i = 0; i < s->fileCount; i++) { free(s->files[i].rel); free(s->files[i].target); }
    for (i = 0; i < s->deviceCount; i++) free(s->devices[i]);
    free(s->devices); free(s->code); free(s->codeInput);
    free(s->backups); free(s->files); free(s->root); free(s->user); free(s->password); free(s->targetDir);
    free(s);
}

JNIEXPORT jint JNICALL J(sicsRunStep)(JNIEnv *env, jclass c, jobject h) { return run_step(H(env, h)); }

/* Goes back to ask again for the input of the current (or, when waiting, the previous) step; a
 * cancel asked for while no step ran is dropped. */
JNIEXPORT jint JNICALL J(sicsReverseStep)(JNIEnv *env, jclass c, jobject h) {
    sics_t *s = H(env, h);
    s->cancelled = 0;
    if (s->state == ST_REQUIRE_INPUT && s->stage > STAGE_LOGIN && s->stage < STAGE_FILES) s->stage--;
    if (s->stage == STAGE_CODE && !s->code) s->stage = STAGE_LOGIN;
    if (s->stage == STAGE_LOGIN) s->loginGiven = 0;
    if (s->stage == STAGE_DEVICE) s->deviceGiven = 0;
    if (s->stage == STAGE_CODE) s->codeGiven = 0;
    if (s->stage == STAGE_BACKUP) s->backupGiven = 0;
    if (s->stage == STAGE_TARGET) s->targetGiven = 0;
    s->error = ERR_NONE;
    s->state = ST_IDLE;
    return s->state;
}

JNIEXPORT jint JNICALL J(sicsResetErrorState)(JNIEnv *env, jclass c, jobject h) {
    sics_t *s = H(env, h);
    s->error = ERR_NONE;
    if (s->state == ST_ERROR || s->state == ST_CANCELED) s->state = ST_IDLE;
    return s->state;
}

JNIEXPORT jint JNICALL J(sicsGetRequiredInput)(JNIEnv *env, jclass c, jobject h) { return required_input(H(env, h)); }
JNIEXPORT jint JNICALL J(sicsGetErrorState)(JNIEnv *env, jclass c, jobject h) { return H(env, h)->error; }
JNIEXPORT void JNICALL J(sicsCancel)(JNIEnv *env, jclass c, jobject h) { H(env, h)->cancelled = 1; }
JNIEXPORT jdouble JNICALL J(sicsProgress)(JNIEnv *env, jclass c, jobject h) { return H(env, h)->progress; }
JNIEXPORT void JNICALL J(sicsResetProgress)(JNIEnv *env, jclass c, jobject h) { H(env, h)->progress = 0.0; }

JNIEXPORT void JNICALL J(sicsInputTargetDir)(JNIEnv *env, jclass c, jobject h, jstring v) {
    sics_t *s = H(env, h);
    free(s->targetDir);
    s->targetDir = jstr(env, v);
    s->targetGiven = s->targetDir != NULL;
}

JNIEXPORT void JNICALL J(sicsInputLogin)(JNIEnv *env, jclass c, jobject h, jstring user, jstring pw) {
    sics_t *s = H(env, h);
    free(s->user); free(s->password);
    s->user = jstr(env, user);
    s->password = jstr(env, pw);
    s->loginGiven = 1;
    s->error = ERR_NONE;
    if (s->state == ST_ERROR) s->state = ST_IDLE;
}

JNIEXPORT void JNICALL J(sicsInputTrustedDeviceId)(JNIEnv *env, jclass c, jobject h, jlong v) {
    sics_t *s = H(env, h);
    s->deviceIndex = (long)v;
    s->deviceGiven = 1;
}

JNIEXPORT void JNICALL J(sicsInputAuthenticationCode)(JNIEnv *env, jclass c, jobject h, jstring v) {
    sics_t *s = H(env, h);
    free(s->codeInput);
    s->codeInput = jstr(env, v);
    s->codeGiven = s->codeInput != NULL;
}

JNIEXPORT void JNICALL J(sicsInputTwoFactorAuthorization)(JNIEnv *env, jclass c, jobject h, jstring v) {
    J(sicsInputAuthenticationCode)(env, c, h, v);
}

/* Never asked for by the stand-in; kept so a caller's answer is accepted. */
JNIEXPORT void JNICALL J(sicsInputDataClass)(JNIEnv *env, jclass c, jobject h, jint v) { }

JNIEXPORT void JNICALL J(sicsInputBackupDevice)(JNIEnv *env, jclass c, jobject h, jlong v) {
    sics_t *s = H(env, h);
    s->backupIndex = (long)v;
    s->backupGiven = 1;
}

static void queue_file(JNIEnv *env, sics_t *s, jstring path, jstring target) {
    char *rel = jstr(env, path);
    file_t *f = find_file(s, rel);
    if (f) {
        f->status = FS_WILL_DOWNLOAD;
        free(f->target);
        f->target = jstr(env, target);
    }
    free(rel);
}

JNIEXPORT void JNICALL J(sicsInputCloudFile)(JNIEnv *env, jclass c, jobject h, jstring path) {
    queue_file(env, H(env, h), path, NULL);
}

JNIEXPORT void JNICALL J(sicsInputCloudFileWithTarget)(JNIEnv *env, jclass c, jobject h, jstring path,
        jstring target) {
    queue_file(env, H(env, h), path, target);
}

JNIEXPORT jint JNICALL J(sicsGetFileStatus)(JNIEnv *env, jclass c, jobject h, jstring path) {
    char *rel = jstr(env, path);
    file_t *f = find_file(H(env, h), rel);
    free(rel);
    return f ? f->status : FS_NOT_FOUND;
}

JNIEXPORT jint JNICALL J(sicsGetTrustedDeviceCount)(JNIEnv *env, jclass c, jobject h) { return H(env, h)->deviceCount; }
JNIEXPORT jint JNICALL J(sicsGetBackupCount)(JNIEnv *env, jclass c, jobject h) { return H(env, h)->backupCount; }
JNIEXPORT jint JNICALL J(sicsGetFileCount)(JNIEnv *env, jclass c, jobject h) { return H(env, h)->fileCount; }

/* field 0: trusted devices (name, type "Push", description: the name); field 1: backups (udid,
 * name, device, os); field 2: files (domain, path, full device path). */
JNIEXPORT jstring JNICALL J(sicsGetString)(JNIEnv *env, jclass c, jobject h, jint field, jint index,
        jint sub) {
    sics_t *s = H(env, h);
    const char *v = NULL;
    char tmp[4096];
    if (field == 0 && index >= 0 && index < s->deviceCount) {
        v = sub == 2 ? "Push" : s->devices[index];
    } else if (field == 1 && index >= 0 && index < s->backupCount) {
        backup_t *b = &s->backups[index];
        v = sub == 0 ? b->udid : sub == 1 ? b->name : sub == 2 ? b->device : sub == 3 ? b->os : NULL;
    } else if (field == 2 && index >= 0 && index < s->fileCount) {
        const char *rel = s->files[index].rel, *dash = strchr(rel, '-');
        if (sub == 0 && dash) { snprintf(tmp, sizeof tmp, "%.*s", (int)(dash - rel), rel); v = tmp; }
        else if (sub == 1) v = dash ? dash + 1 : rel;
        else if (sub == 2) v = rel;
    }
    return v ? (*env)->NewStringUTF(env, v) : NULL;
}

/* field 0: trusted device id (0, its index); field 1: backup full size (4), date in ms (5),
 * flags (6); field 2: file size (3), date (4). */
JNIEXPORT jlong JNICALL J(sicsGetLong)(JNIEnv *env, jclass c, jobject h, jint field, jint index,
        jint sub) {
    sics_t *s = H(env, h);
    if (field == 0 && index >= 0 && index < s->deviceCount) {
        return sub == 0 ? index : 0;
    }
    if (field == 1 && index >= 0 && index < s->backupCount) {
        return sub == 4 ? s->backups[index].size : sub == 5 ? s->backups[index].date : 0;
    }
    if (field == 2 && index >= 0 && index < s->fileCount) {
        return sub == 3 ? s->files[index].size : sub == 4 ? s->files[index].date : 0;
    }
    return 0;
}
