/*
 * Stand-in for libcrypto1, which SiCSSession loads before libsics. On the device it is a system or
 * bundled library that libsics uses; the libsics stand-in needs nothing from it, so this library
 * is empty and only lets System.loadLibrary("crypto1") succeed on this machine.
 */
typedef int libcrypto1_standin;
