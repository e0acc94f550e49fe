/*
 * Stand-in for the absent native library libxt: AES (128/192/256) in CBC mode with PKCS#7
 * padding, used by the file container of xt.c. Own plain code of the FIPS-197 cipher.
 */
#include <stdint.h>
#include <string.h>
#include "xt.h"

static const uint8_t sbox[256] = {
0x63,0x7c,0x77,0x7b,0xf2,0x6b,0x6f,0xc5,0x30,0x01,0x67,0x2b,0xfe,0xd7,0xab,0x76,
0xca,0x82,0xc9,0x7d,0xfa,0x59,0x47,0xf0,0xad,0xd4,0xa2,0xaf,0x9c,0xa4,0x72,0xc0,
0xb7,0xfd,0x93,0x26,0x36,0x3f,0xf7,0xcc,0x34,0xa5,0xe5,0xf1,0x71,0xd8,0x31,0x15,
0x04,0xc7,0x23,0xc3,0x18,0x96,0x05,0x9a,0x07,0x12,0x80,0xe2,0xeb,0x27,0xb2,0x75,
0x09,0x83,0x2c,0x1a,0x1b,0x6e,0x5a,0xa0,0x52,0x3b,0xd6,0xb3,0x29,0xe3,0x2f,0x84,
0x53,0xd1,0x00,0xed,0x20,0xfc,0xb1,0x5b,0x6a,0xcb,0xbe,0x39,0x4a,0x4c,0x58,0xcf,
0xd0,0xef,0xaa,0xfb,0x43,0x4d,0x33,0x85,0x45,0xf9,0x02,0x7f,0x50,0x3c,0x9f,0xa8,
0x51,0xa3,0x40,0x8f,0x92,0x9d,0x38,0xf5,0xbc,0xb6,0xda,0x21,0x10,0xff,0xf3,0xd2,
0xcd,0x0c,0x13,0xec,0x5f,0x97,0x44,0x17,0xc4,0xa7,0x7e,0x3d,0x64,0x5d,0x19,0x73,
0x60,0x81,0x4f,0xdc,0x22,0x2a,0x90,0x88,0x46,0xee,0xb8,0x14,0xde,0x5e,0x0b,0xdb,
0xe0,0x32,0x3a,0x0a,0x49,0x06,0x24,0x5c,0xc2,0xd3,0xac,0x62,0x91,0x95,0xe4,0x79,
0xe7,0xc8,0x37,0x6d,0x8d,0xd5,0x4e,0xa9,0x6c,0x56,0xf4,0xea,0x65,0x7a,0xae,0x08,
0xba,0x78,0x25,0x2e,0x1c,0xa6,0xb4,0xc6,0xe8,0xdd,0x74,0x1f,0x4b,0xbd,0x8b,0x8a,
0x70,0x3e,0xb5,0x66,0x48,0x03,0xf6,0x0e,0x61,0x35,0x57,0xb9,0x86,0xc1,0x1d,0x9e,
0xe1,0xf8,0x98,0x11,0x69,0xd9,0x8e,0x94,0x9b,0x1e,0x87,0xe9,0xce,0x55,0x28,0xdf,
0x8c,0xa1,0x89,0x0d,0xbf,0xe6,0x42,0x68,0x41,0x99,0x2d,0x0f,0xb0,0x54,0xbb,0x16};

static uint8_t inv_sbox[256];

static uint8_t xtime(uint8_t x) { return (uint8_t)((x << 1) ^ ((x & 0x80) ? 0x1b : 0)); }

static uint8_t gmul(uint8_t a, uint8_t b) {
    uint8_t p = 0;
    while (b) {
        if (b & 1) p ^= a;
        a = xtime(a);
        b >>= 1;
    }
    return p;
}

typedef struct {
    int rounds;
    uint8_t rk[240];
} aes_ctx;

static int aes_init(aes_ctx *c, const uint8_t *key, int keylen) {
    int nk = keylen / 4, i;
    uint8_t rcon = 1;
    if (keylen != 16 && keylen != 24 && keylen != 32) return -1;
    if (!inv_sbox[0]) {
        for (i = 0; i < 256; i++) inv_sbox[sbox[i]] = (uint8_t)i;
    }
    c->rounds = nk + 6;
    memcpy(c->rk, key, keylen);
    for (i = nk; i < 4 * (c->rounds + 1); i++) {
        uint8_t t[4];
        memcpy(t, c->rk + 4 * (i - 1), 4);
        if (i % nk == 0) {
            uint8_t u = t[0];
            t[0] = sbox[t[1]] ^ rcon; t[1] = sbox[t[2]]; t[2] = sbox[t[3]]; t[3] = sbox[u];
            rcon = xtime(rcon);
        } else if (nk > 6 && i % nk == 4) {
            int j;
            for (j = 0; j < 4; j++) t[j] = sbox[t[j]];
        }
        {
            int j;
            for (j = 0; j < 4; j++) c->rk[4 * i + j] = c->rk[4 * (i - nk) + j] ^ t[j];
        }
    }
    return 0;
}

static void add_round_key(uint8_t *s, const uint8_t *rk) {
    int i;
    for (i = 0; i < 16; i++) s[i] ^= rk[i];
}

static void aes_encrypt_block(const aes_ctx *c, uint8_t *s) {
    int r, i;
    add_round_key(s, c->rk);
    for (r = 1; r <= c->rounds; r++) {
        uint8_t t[16];
        for (i = 0; i < 16; i++) s[i] = sbox[s[i]];
        /* shift rows: state is column-major, byte (row, col) at 4*col+row */
        for (i = 0; i < 16; i++) t[i] = s[(i + 4 * (i % 4)) % 16];
        memcpy(s, t, 16);
        if (r != c->rounds) {
            for (i = 0; i < 4; i++) {
                uint8_t *col = s + 4 * i, a0 = col[0], a1 = col[1], a2 = col[2], a3 = col[3];
                col[0] = xtime(a0) ^ (xtime(a1) ^ a1) ^ a2 ^ a3;
                col[1] = a0 ^ xtime(a1) ^ (xtime(a2) ^ a2) ^ a3;
                col[2] = a0 ^ a1 ^ xtime(a2) ^ (xtime(a3) ^ a3);
                col[3] = (xtime(a0) ^ a0) ^ a1 ^ a2 ^ xtime(a3);
            }
        }
        add_round_key(s, c->rk + 16 * r);
    }
}

static void aes_decrypt_block(const aes_ctx *c, uint8_t *s) {
    int r, i;
    add_round_key(s, c->rk + 16 * c->rounds);
    for (r = c->rounds - 1; r >= 0; r--) {
        uint8_t t[16];
        for (i = 0; i < 16; i++) t[(i + 4 * (i % 4)) % 16] = s[i];
        for (i = 0; i < 16; i++) s[i] = inv_sbox[t[i]];
        add_round_key(s, c->rk + 16 * r);
        if (r != 0) {
            for (i = 0; i < 4; i++) {
                uint8_t *col = s + 4 * i, a0 = col[0], a1 = col[1], a2 = col[2], a3 = col[3];
                col[0] = gmul(a0, 14) ^ gmul(a1, 11) ^ gmul(a2, 13) ^ gmul(a3, 9);
                col[1] = gmul(a0, 9) ^ gmul(a1, 14) ^ gmul(a2, 11) ^ gmul(a3, 13);
                col[2] = gmul(a0, 13) ^ gmul(a1, 9) ^ gmul(a2, 14) ^ gmul(a3, 11);
                col[3] = gmul(a0, 11) ^ gmul(a1, 13) ^ gmul(a2, 9) ^ gmul(a3, 14);
            }
        }
    }
}

uint8_t *xt_aes_cbc_encrypt(const uint8_t *key, int keylen, const uint8_t *iv,
                            const uint8_t *in, size_t len, size_t *outlen) {
    aes_ctx c;
    size_t n = (len / 16 + 1) * 16, i;
    uint8_t *out, prev[16];
    int pad = (int)(n - len);
    if (aes_init(&c, key, keylen) != 0) return NULL;
    out = (uint8_t *)xt_malloc(n);
    memcpy(out, in, len);
    memset(out + len, pad, pad);
    memcpy(prev, iv, 16);
    for (i = 0; i < n; i += 16) {
        int j;
        for (j = 0; j < 16; j++) out[i + j] ^= prev[j];
        aes_encrypt_block(&c, out + i);
        memcpy(prev, out + i, 16);
    }
    *outlen = n;
    return out;
}

uint8_t *xt_aes_cbc_decrypt(const uint8_t *key, int keylen, const uint8_t *iv,
                            const uint8_t *in, size_t len, size_t *outlen) {
    aes_ctx c;
    size_t i;
    uint8_t *out, prev[16];
    int pad;
    if (len == 0 || len % 16 != 0 || aes_init(&c, key, keylen) != 0) return NULL;
    out = (uint8_t *)xt_malloc(len);
    memcpy(prev, iv, 16);
    for (i = 0; i < len; i += 16) {
        int j;
        uint8_t block[16];
        memcpy(block, in + i, 16);
        memcpy(out + i, in + i, 16);
        aes_decrypt_block(&c, out + i);
        for (j = 0; j < 16; j++) out[i + j] ^= prev[j];
        memcpy(prev, block, 16);
    }
    pad = out[len - 1];
    for (i = 0; pad >= 1 && pad <= 16 && i < (size_t)pad; i++) {
        if (out[len - 1 - i] != pad) break;
    }
    if (pad < 1 || pad > 16 || i != (size_t)pad) {
        xt_free(out);
        return NULL;
    }
    *outlen = len - pad;
    return out;
}
