/*
 * libjp_tokenizer: the natives of com.draretra.jp_tokenizer.JpTokenizer, over MeCab with its
 * default dictionary (IPAdic in UTF-8). Tokens are com.draretra.jp_tokenizer.JPToken objects:
 * surface, part of speech (MeCab's first feature field), reading (katakana, or the surface when
 * the dictionary has none) and whether the token is a pre-tokenized entry.
 */
#include <jni.h>
#include <mecab.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

/* Strings cross as standard UTF-8 through String.getBytes / new String, not JNI's modified UTF-8. */
static char *to_utf8(JNIEnv *env, jstring text, size_t *length) {
    jclass string_class = (*env)->FindClass(env, "java/lang/String");
    jmethodID get_bytes = (*env)->GetMethodID(env, string_class, "getBytes", "(Ljava/lang/String;)[B");
    jstring charset = (*env)->NewStringUTF(env, "UTF-8");
    jbyteArray bytes = (jbyteArray) (*env)->CallObjectMethod(env, text, get_bytes, charset);
    jsize n = (*env)->GetArrayLength(env, bytes);
    char *out = malloc(n + 1);
    (*env)->GetByteArrayRegion(env, bytes, 0, n, (jbyte *) out);
    (*env)->DeleteLocalRef(env, bytes);
    (*env)->DeleteLocalRef(env, charset);
    (*env)->DeleteLocalRef(env, string_class);
    out[n] = '\0';
    if (length) *length = n;
    return out;
}

static jstring from_utf8(JNIEnv *env, const char *text, size_t length) {
    jclass string_class = (*env)->FindClass(env, "java/lang/String");
    jmethodID init = (*env)->GetMethodID(env, string_class, "<init>", "([BLjava/lang/String;)V");
    jbyteArray bytes = (*env)->NewByteArray(env, (jsize) length);
    (*env)->SetByteArrayRegion(env, bytes, 0, (jsize) length, (const jbyte *) text);
    jstring charset = (*env)->NewStringUTF(env, "UTF-8");
    jstring out = (jstring) (*env)->NewObject(env, string_class, init, bytes, charset);
    (*env)->DeleteLocalRef(env, bytes);
    (*env)->DeleteLocalRef(env, charset);
    (*env)->DeleteLocalRef(env, string_class);
    return out;
}

/* The code point at s (UTF-8), and its byte count in *size. */
static unsigned int code_point(const char *s, int *size) {
    const unsigned char *u = (const unsigned char *) s;
    if (u[0] < 0x80) { *size = 1; return u[0]; }
    if ((u[0] & 0xE0) == 0xC0) { *size = 2; return ((u[0] & 0x1F) << 6) | (u[1] & 0x3F); }
    if ((u[0] & 0xF0) == 0xE0) { *size = 3; return ((u[0] & 0x0F) << 12) | ((u[1] & 0x3F) << 6) | (u[2] & 0x3F); }
    *size = 4;
    return ((u[0] & 0x07) << 18) | ((u[1] & 0x3F) << 12) | ((u[2] & 0x3F) << 6) | (u[3] & 0x3F);
}

static int is_kana(unsigned int c) {
    return (c >= 0x3040 && c <= 0x30FF) || (c >= 0x31F0 && c <= 0x31FF) || (c >= 0xFF66 && c <= 0xFF9F);
}

static int is_kanji(unsigned int c) {
    return (c >= 0x4E00 && c <= 0x9FFF) || (c >= 0x3400 && c <= 0x4DBF);
}

static int has_kanji(const char *s, size_t length) {
    int size;
    for (size_t i = 0; i < length; i += size) {
        if (is_kanji(code_point(s + i, &size))) return 1;
    }
    return 0;
}

/* Field `index` of a MeCab feature string ("品詞,細分類1,…,原形,読み,発音"), copied into out. */
static int feature_field(const char *feature, int index, char *out, size_t out_size) {
    const char *start = feature;
    for (int i = 0; i < index; i++) {
        start = strchr(start, ',');
        if (!start) return 0;
        start++;
    }
    size_t n = strcspn(start, ",");
    if (n == 0 || n >= out_size || (n == 1 && *start == '*')) return 0;
    memcpy(out, start, n);
    out[n] = '\0';
    return 1;
}

static mecab_t *tagger(JNIEnv *env, jobject self) {
    jclass cls = (*env)->GetObjectClass(env, self);
    return (mecab_t *) (intptr_t) (*env)->GetLongField(env, self, (*env)->GetFieldID(env, cls, "tokenizerPtr", "J"));
}

JNIEXPORT jlong JNICALL
Java_com_draretra_jp_1tokenizer_JpTokenizer_createTokenizer(JNIEnv *env, jobject self) {
    return (jlong) (intptr_t) mecab_new2("");
}

JNIEXPORT void JNICALL
Java_com_draretra_jp_1tokenizer_JpTokenizer_destroyTokenizer(JNIEnv *env, jobject self, jlong ptr) {
    mecab_destroy((mecab_t *) (intptr_t) ptr);
}

/*
 * Japanese means: the text holds kana, or it holds kanji and every word with kanji in it is a
 * dictionary word with a Japanese reading (Chinese text gives words the dictionary doesn't know).
 */
JNIEXPORT jboolean JNICALL
Java_com_draretra_jp_1tokenizer_JpTokenizer_isJapaneseNative(JNIEnv *env, jobject self, jstring text) {
    if (!text) return JNI_FALSE;
    size_t length;
    char *s = to_utf8(env, text, &length);
    int size, kanji = 0, kana = 0;
    for (size_t i = 0; i < length; i += size) {
        unsigned int c = code_point(s + i, &size);
        kana |= is_kana(c);
        kanji |= is_kanji(c);
    }
    jboolean japanese = kana ? JNI_TRUE : JNI_FALSE;
    if (!kana && kanji) {
        japanese = JNI_TRUE;
        char reading[256];
        for (const mecab_node_t *node = mecab_sparse_tonode2(tagger(env, self), s, length); node; node = node->next) {
            if (node->stat != MECAB_NOR_NODE && node->stat != MECAB_UNK_NODE) continue;
            if (has_kanji(node->surface, node->length)
                && (node->stat == MECAB_UNK_NODE || !feature_field(node->feature, 7, reading, sizeof reading))) {
                japanese = JNI_FALSE;
                break;
            }
        }
    }
    free(s);
    return japanese;
}

typedef struct {
    JNIEnv *env;
    mecab_t *mecab;
    jobject list;
    jmethodID add;
    jclass token_class;
    jmethodID token_init;
} output_t;

static void add_token(output_t *out, jstring surface, jstring pos, jstring reading, jboolean user_entry) {
    JNIEnv *env = out->env;
    jobject token = (*env)->NewObject(env, out->token_class, out->token_init, surface, pos, reading, user_entry);
    (*env)->CallBooleanMethod(env, out->list, out->add, token);
    (*env)->DeleteLocalRef(env, token);
}

/* The katakana reading of a piece of text: the readings of its words, joined. */
static char *reading_of(mecab_t *mecab, const char *s, size_t length) {
    size_t size = 0, capacity = length * 3 + 1;
    char *out = malloc(capacity), field[256];
    out[0] = '\0';
    for (const mecab_node_t *node = mecab_sparse_tonode2(mecab, s, length); node; node = node->next) {
        if (node->stat != MECAB_NOR_NODE && node->stat != MECAB_UNK_NODE) continue;
        const char *part = field;
        size_t n;
        if (feature_field(node->feature, 7, field, sizeof field)) {
            n = strlen(field);
        } else {
            part = node->surface;
            n = node->length;
        }
        if (size + n + 1 > capacity) out = realloc(out, capacity = (size + n + 1) * 2);
        memcpy(out + size, part, n);
        out[size += n] = '\0';
    }
    return out;
}

/*
 * replacementText is the text to tokenize. Each element of preTokenizedArray is an entry that was
 * tokenized already (a user-dictionary word): a JPToken, whose part of speech and reading are kept,
 * or a String, which gets the part of speech 名詞 and MeCab's reading. Wherever an entry's surface
 * stands in the text (the longest one first), MeCab is bound to make it one token, which comes out
 * with isUserDictEntry true; the rest of the text is tokenized around it, in its context. Tokens
 * come in text order.
 */
JNIEXPORT jobjectArray JNICALL
Java_com_draretra_jp_1tokenizer_JpTokenizer_tokenizeWithPreTokenizedNative(
        JNIEnv *env, jobject self, jobjectArray pre_tokenized, jstring replacement_text) {
    output_t out = {env, tagger(env, self)};
    jclass list_class = (*env)->FindClass(env, "java/util/ArrayList");
    out.list = (*env)->NewObject(env, list_class, (*env)->GetMethodID(env, list_class, "<init>", "()V"));
    out.add = (*env)->GetMethodID(env, list_class, "add", "(Ljava/lang/Object;)Z");
    out.token_class = (*env)->FindClass(env, "com/draretra/jp_tokenizer/JPToken");
    out.token_init = (*env)->GetMethodID(env, out.token_class, "<init>",
                                         "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V");
    jmethodID get_surface = (*env)->GetMethodID(env, out.token_class, "getSurface", "()Ljava/lang/String;");
    jmethodID get_pos = (*env)->GetMethodID(env, out.token_class, "getPos", "()Ljava/lang/String;");
    jmethodID get_reading = (*env)->GetMethodID(env, out.token_class, "getReading", "()Ljava/lang/String;");
    jclass string_class = (*env)->FindClass(env, "java/lang/String");

    jsize count = pre_tokenized ? (*env)->GetArrayLength(env, pre_tokenized) : 0;
    char **surfaces = calloc(count + 1, sizeof(char *));
    size_t *lengths = calloc(count + 1, sizeof(size_t));
    jobject *entries = calloc(count + 1, sizeof(jobject));
    for (jsize k = 0; k < count; k++) {
        jobject entry = (*env)->GetObjectArrayElement(env, pre_tokenized, k);
        jstring surface = NULL;
        if (entry && (*env)->IsInstanceOf(env, entry, out.token_class)) {
            surface = (jstring) (*env)->CallObjectMethod(env, entry, get_surface);
        } else if (entry && (*env)->IsInstanceOf(env, entry, string_class)) {
            surface = (jstring) entry;
        }
        entries[k] = entry;
        if (surface) surfaces[k] = to_utf8(env, surface, &lengths[k]);
    }

    size_t length = 0;
    char *text = replacement_text ? to_utf8(env, replacement_text, &length) : strdup("");
    /* where each entry stands: entry_at[i] is the entry that begins at byte i, or -1 */
    int *entry_at = malloc((length + 1) * sizeof(int));
    mecab_lattice_t *lattice = mecab_lattice_new();
    mecab_lattice_set_sentence2(lattice, text, length);
    for (size_t i = 0; i <= length; i++) entry_at[i] = -1;
    for (size_t i = 0; i < length;) {
        int best = -1, size;
        for (jsize k = 0; k < count; k++) {
            if (lengths[k] > 0 && lengths[k] <= length - i && memcmp(text + i, surfaces[k], lengths[k]) == 0
                && (best < 0 || lengths[k] > lengths[best])) best = k;
        }
        if (best < 0) {
            code_point(text + i, &size);
            i += size;
            continue;
        }
        entry_at[i] = best;
        mecab_lattice_set_feature_constraint(lattice, i, i + lengths[best], "名詞");
        i += lengths[best];
    }
    mecab_parse_lattice(out.mecab, lattice);

    char pos[256], reading[256];
    const char *sentence = mecab_lattice_get_sentence(lattice);
    for (const mecab_node_t *node = mecab_lattice_get_bos_node(lattice); node; node = node->next) {
        if (node->stat != MECAB_NOR_NODE && node->stat != MECAB_UNK_NODE) continue;
        int k = entry_at[node->surface - sentence];
        jstring surface = from_utf8(env, node->surface, node->length);
        if (k >= 0 && lengths[k] == node->length) {
            if ((*env)->IsInstanceOf(env, entries[k], out.token_class)) {
                add_token(&out, surface, (*env)->CallObjectMethod(env, entries[k], get_pos),
                          (*env)->CallObjectMethod(env, entries[k], get_reading), JNI_TRUE);
            } else {
                char *r = reading_of(out.mecab, surfaces[k], lengths[k]);
                add_token(&out, surface, (*env)->NewStringUTF(env, "名詞"), from_utf8(env, r, strlen(r)), JNI_TRUE);
                free(r);
            }
        } else {
            jstring p = from_utf8(env, pos, feature_field(node->feature, 0, pos, sizeof pos) ? strlen(pos) : 0);
            jstring r = feature_field(node->feature, 7, reading, sizeof reading)
                        ? from_utf8(env, reading, strlen(reading)) : surface;
            add_token(&out, surface, p, r, JNI_FALSE);
            (*env)->DeleteLocalRef(env, p);
            if (r != surface) (*env)->DeleteLocalRef(env, r);
        }
        (*env)->DeleteLocalRef(env, surface);
    }

    mecab_lattice_destroy(lattice);
    free(entry_at);
    for (jsize k = 0; k < count; k++) free(surfaces[k]);
    free(surfaces);
    free(lengths);
    free(entries);
    free(text);
    jmethodID to_array = (*env)->GetMethodID(env, list_class, "toArray", "()[Ljava/lang/Object;");
    return (jobjectArray) (*env)->CallObjectMethod(env, out.list, to_array);
}
