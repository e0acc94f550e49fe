/*
 * Creates and parses RSA keys and X.509 certificates: a self-signed CA root, a host certificate
 * signed with the root's private key, and device certificates that sign a supplied public key with
 * a supplied private key. Generated or rebuilt material travels as a CertContainer, which pairs a
 * KeyPair with its certificate and renders the certificate as DER, PEM or Base64-of-PEM. The
 * parsers read three key encodings: a PEM block holding a bare modulus/exponent sequence, DER
 * PKCS#8 private keys, and DER X.509 public key info. Checked failures are printed and become null
 * results rather than exceptions, so callers must check for null.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.crypto;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1StreamParser;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSequenceParser;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.bouncycastle.x509.SonyX509V3CertificateGenerator;

public class Crypto {

    private static final boolean DEBUG = false;

    /**
     * Pairs a key pair with its certificate; either may be null, for example generateCert returns
     * a container whose cert is null when signing fails.
     */
    public static class CertContainer {
        KeyPair mKeyPair;
        X509Certificate mCert;

        public CertContainer() {
        }
        public CertContainer(KeyPair keyPair, X509Certificate cert) {
            this.mKeyPair = keyPair;
            this.mCert = cert;
        }
        public KeyPair getKeyPair() {
            return mKeyPair;
        }
        public void setKeyPair(KeyPair keyPair) {
            this.mKeyPair = keyPair;
        }
        public X509Certificate getCertificate() {
            return mCert;
        }
        /**
         * Returns null after printing the stack trace if encoding fails.
         */
        public byte[] getCertificateDER() {
            byte[] der = null;
            try {
                der = mCert.getEncoded();
            } catch (CertificateEncodingException e) {
                e.printStackTrace();
            }
            return der;
        }
        public String getCertificatePEM() {
            // Android's Base64.DEFAULT wraps output at 76 characters and ends it with a newline,
            // so the END line starts on its own line without an explicit separator.
            String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.encodeToString(getCertificateDER(), Base64.DEFAULT) + "-----END CERTIFICATE-----\n";
            return pem;
        }
        public String getCertificatePEMBase64() {
            String pem64 = null;
            try {
                // Encodes the whole PEM text, header lines included, a second time as Base64 of
                // its UTF-8 bytes.
                pem64 = Base64.encodeToString(getCertificatePEM().getBytes("UTF-8"), Base64.DEFAULT);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return pem64;
        }
        /**
         * For RSA keys from KeyPairGenerator or a PKCS8EncodedKeySpec this encoding is PKCS#8, the
         * format parsePrivateKey reads back.
         */
        public byte[] getPrivateKeyDER() {
            return mKeyPair.getPrivate().getEncoded();
        }
        public void setCertificate(X509Certificate cert) {
            this.mCert = cert;
        }
        @Override
        public String toString() {
            return "Cert: " + mCert + " keyPair: " + mKeyPair;
        }
    }

    /**
     * Expects a PEM block whose content is a DER SEQUENCE starting with two INTEGERs, modulus then
     * public exponent (the PKCS#1 RSAPublicKey layout), not an X.509 SubjectPublicKeyInfo; the PEM
     * type label is read but not checked. Only IO, algorithm and key-spec errors are caught and
     * turned into null; any other exception reaches the caller.
     */
    public RSAPublicKey parsePublicKey(byte[] rawKey) {
        try {
            PemReader reader = new PemReader(new StringReader(new String(rawKey, "UTF-8")));
            PemObject keyBlob = reader.readPemObject();
            keyBlob.getType();
            ASN1StreamParser keyParser = new ASN1StreamParser(keyBlob.getContent());
            DERSequenceParser seqParser = (DERSequenceParser)keyParser.readObject();
            DERSequence sequence = (DERSequence)seqParser.toASN1Primitive();
            ASN1Encodable[] keyParts = sequence.toArray();
            java.math.BigInteger modulus = ((ASN1Integer) keyParts[0]).getValue();
            java.math.BigInteger publicExponent = ((ASN1Integer) keyParts[1]).getValue();

            RSAPublicKeySpec pubKey = new RSAPublicKeySpec(modulus, publicExponent);
            KeyFactory kf;
            kf = KeyFactory.getInstance("RSA");
            RSAPublicKey pub = (RSAPublicKey) kf.generatePublic(pubKey);
            return pub;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Reads DER PKCS#8 bytes, as produced by getPrivateKeyDER; a malformed key gives null.
     */
    public RSAPrivateKey parsePrivateKey(byte[] raw) {

        try {
            KeyFactory kf;
            kf = KeyFactory.getInstance("RSA");
            PKCS8EncodedKeySpec privateKeySpec;
            privateKeySpec = new PKCS8EncodedKeySpec(raw);
            RSAPrivateKey privateKey = (RSAPrivateKey)kf.generatePrivate(privateKeySpec);
            return privateKey;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Unlike parsePublicKey, takes raw DER of an X.509 SubjectPublicKeyInfo with no PEM wrapping.
     */
    public RSAPublicKey parseX509PublicKey(byte[] raw) {
        RSAPublicKey publicKey;
        KeyFactory keyFactory;
        try {
            keyFactory = KeyFactory.getInstance("RSA");
            X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(raw);
            publicKey = (RSAPublicKey)
                    keyFactory.generatePublic(pubKeySpec);
            return publicKey;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns a fresh 2048-bit RSA pair, or null if the RSA algorithm is unavailable.
     */
    public KeyPair generateKeyPair() {
        KeyPair keyPair = null;
        try {
            KeyPairGenerator keyGen;
            keyGen = KeyPairGenerator.getInstance("RSA");
            keyGen.initialize(2048);
            keyPair = keyGen.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return keyPair;
    }

    /**
     * Rebuilds a container from stored bytes: the public key comes from the certificate itself and
     * the private key from PKCS#8 bytes, so the pair matches only if both were saved from the same
     * container. A private key that fails to parse leaves a null private half, while an unreadable
     * certificate makes the whole result null.
     */
    public CertContainer getCertContainer(byte[] rawCert, byte[] rawPrivateKey) {
        CertContainer certCont = null;
        X509Certificate cert = null;
        CertificateFactory certFactory;
        try {
            certFactory = CertificateFactory.getInstance("X.509");
            cert = (X509Certificate)
                    certFactory.generateCertificate(new ByteArrayInputStream(rawCert));

            RSAPrivateKey privateKey = parsePrivateKey(rawPrivateKey);
            KeyPair keyPair = new KeyPair(cert.getPublicKey(), privateKey);
            certCont = new CertContainer(keyPair, cert);
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        return certCont;
    }

    /**
     * Builds a certificate over a newly generated key pair; with a null privateKey it is
     * self-signed by that new key, otherwise signed by the given key, which is how the host
     * certificate is chained to the root. The issuer DN embeds name, the subject uses fixed C, O
     * and L attributes, and the serial number is 1 on every call.
     */
    private CertContainer generateCert(String name, boolean isCa, boolean includeKeyUsage, PrivateKey privateKey) {

        KeyPair keyPair = generateKeyPair();
        PublicKey publicKey = keyPair.getPublic();

        Hashtable attrs = new Hashtable();
        // order fixes the subject's attribute sequence as C, O, L; the Hashtable alone carries no
        // ordering.
        Vector order = new Vector();

        attrs.put(X509Principal.C, "SE");
        attrs.put(X509Principal.O, "Sony");
        attrs.put(X509Principal.L, "Lund");
        order.addElement(X509Principal.C);
        order.addElement(X509Principal.O);
        order.addElement(X509Principal.L);

        String issuer = "C=SE, O=Sony, OU=iOSSync " + name + " Certificate";
        SonyX509V3CertificateGenerator mCertGen = new SonyX509V3CertificateGenerator();
        mCertGen.setIssuerDN(new X509Principal(issuer));
        mCertGen.setSubjectDN(new X509Principal(order, attrs));
        mCertGen.setSerialNumber(BigInteger.valueOf(1));
        mCertGen.setSignatureAlgorithm("SHA1withRSAEncryption");

        long now = System.currentTimeMillis();
        Date startDate = new Date(now);
        // The factors stay int until the long literal: 10*1000*60*60*24 = 864,000,000, below the
        // int limit, then *365 gives 315,360,000,000 ms (ten 365-day years) and *2 gives
        // 630,720,000,000 ms, twenty years ignoring leap days.
        long twentyYears = 10 * 1000 * 60 * 60 * 24 * 365l * 2;
        Date endDate = new Date(now + twentyYears);

        mCertGen.setNotBefore(formatDate(startDate));
        mCertGen.setNotAfter(formatDate(endDate));
        mCertGen.setPublicKey(publicKey);

        // BasicConstraints is marked critical and carries the CA flag from isCa; the key-usage
        // extension is optional and non-critical.
        mCertGen.addExtension(X509Extensions.BasicConstraints, true,
                new BasicConstraints(isCa));
        if (includeKeyUsage) {
            mCertGen.addExtension(X509Extensions.KeyUsage, false, new KeyUsage(
                    KeyUsage.keyEncipherment | KeyUsage.digitalSignature));
        }
        X509Certificate cert = null;
        try {
            if (privateKey == null) {
                cert = mCertGen.generate(keyPair.getPrivate());
            } else {
                cert = mCertGen.generate(privateKey);
            }
            // Throws if now lies outside the validity window; that exception is only printed and
            // cert stays assigned, whereas a signing exception leaves cert null.
            cert.checkValidity(new Date());
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (SignatureException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (CertificateExpiredException e) {
            e.printStackTrace();
        } catch (CertificateNotYetValidException e) {
            e.printStackTrace();
        }

        // The container is returned even when cert is null, so a caller can receive a key pair
        // without a certificate.
        CertContainer cc = new CertContainer(keyPair, cert);

        // Re-parses the encoded certificate and key; the result is not used
        if (cert != null) {
            getCertContainer(cc.getCertificateDER(), cc.getPrivateKeyDER());
        }

        return cc;
    }

    /**
     * Issues a non-CA certificate over an externally supplied public key, signed with privateKey;
     * no key is generated and no key-usage extension is added. Signing failures return null.
     */
    public X509Certificate generateDeviceCert(String name, PublicKey publicKey, PrivateKey privateKey) {
        boolean isCa = false;

        Hashtable attrs = new Hashtable();
        Vector order = new Vector();

        attrs.put(X509Principal.C, "SE");
        attrs.put(X509Principal.O, "Sony");
        attrs.put(X509Principal.L, "Lund");
        order.addElement(X509Principal.C);
        order.addElement(X509Principal.O);
        order.addElement(X509Principal.L);

        String issuer = "C=SE, O=Sony, OU=iOSSync " + name + " Certificate";
        SonyX509V3CertificateGenerator mCertGen = new SonyX509V3CertificateGenerator();
        mCertGen.setIssuerDN(new X509Principal(issuer));
        mCertGen.setSubjectDN(new X509Principal(order, attrs));
        mCertGen.setSerialNumber(BigInteger.valueOf(1));
        mCertGen.setSignatureAlgorithm("SHA1withRSAEncryption");

        long now = System.currentTimeMillis();
        Date startDate = new Date(now);
        long twentyYears = 10 * 1000 * 60 * 60 * 24 * 365l * 2;
        Date endDate = new Date(now + twentyYears);

        mCertGen.setNotBefore(formatDate(startDate));
        mCertGen.setNotAfter(formatDate(endDate));
        mCertGen.setPublicKey(publicKey);

        mCertGen.addExtension(X509Extensions.BasicConstraints, true,
                new BasicConstraints(isCa));
        X509Certificate cert = null;
        try {
            cert = mCertGen.generate(privateKey);
            cert.checkValidity(new Date());
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (SignatureException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (CertificateExpiredException e) {
            e.printStackTrace();
        } catch (CertificateNotYetValidException e) {
            e.printStackTrace();
        }

        return cert;
    }

    /**
     * Self-signed CA certificate on its own new key pair, with no key-usage extension.
     */
    public CertContainer generateRootCert() {
        return generateCert("Root", true, false, null);
    }

    /**
     * Non-CA certificate with key-encipherment and digital-signature usage, signed with
     * privateRootKey; a null key would make it self-signed instead.
     */
    public CertContainer generateHostCert(PrivateKey privateRootKey) {
        return generateCert("Host", false, true, privateRootKey);
    }

    /**
     * Produces UTCTime-style text: two-digit year, then month, day, hour, minute and second, then
     * a literal Z, always in UTC through the zero-offset zone, giving 12 digits plus Z.
     */
    private String formatDate(Date date) {
        SimpleDateFormat df = new SimpleDateFormat("yyMMddHHmmss'Z'", Locale.US);

        df.setTimeZone(new SimpleTimeZone(0, "Z"));

        return df.format(date);
    }

    /**
     * Same PEM modulus/exponent parsing and the same null-on-failure handling as parsePublicKey,
     * returned as a plain PublicKey.
     */
    public PublicKey decodePublicKey(byte[] rawKey) {
        PublicKey publicKey = null;
        try {
            PemReader reader = new PemReader(new StringReader(new String(rawKey, "UTF-8")));
            PemObject keyBlob = reader.readPemObject();
            keyBlob.getType();
            ASN1StreamParser keyParser = new ASN1StreamParser(keyBlob.getContent());
            DERSequenceParser seqParser = (DERSequenceParser)keyParser.readObject();
            DERSequence sequence = (DERSequence)seqParser.toASN1Primitive();
            ASN1Encodable[] keyParts = sequence.toArray();
            java.math.BigInteger modulus = ((ASN1Integer) keyParts[0]).getValue();
            java.math.BigInteger publicExponent = ((ASN1Integer) keyParts[1]).getValue();

            RSAPublicKeySpec pubKey = new RSAPublicKeySpec(modulus, publicExponent);
            KeyFactory kf;
            kf = KeyFactory.getInstance("RSA");
            publicKey = (RSAPublicKey) kf.generatePublic(pubKey);
            return publicKey;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
        return null;
    }
}
