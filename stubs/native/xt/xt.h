/*
 * Stand-in for the absent native library libxt: shared declarations of the stand-in's files.
 */
#ifndef XT_STANDIN_H
#define XT_STANDIN_H
#include <jni.h>
#include <stddef.h>
#include <stdint.h>

void *xt_malloc(size_t n);
void xt_free(void *p);
uint8_t *xt_aes_cbc_encrypt(const uint8_t *key, int keylen, const uint8_t *iv,
                            const uint8_t *in, size_t len, size_t *outlen);
uint8_t *xt_aes_cbc_decrypt(const uint8_t *key, int keylen, const uint8_t *iv,
                            const uint8_t *in, size_t len, size_t *outlen);
uint8_t *xt_read_plain(const char *in, const uint8_t *key, int keylen, const uint8_t *iv, int ivlen,
                       int compressed, size_t *outlen, int *rc);
#endif
