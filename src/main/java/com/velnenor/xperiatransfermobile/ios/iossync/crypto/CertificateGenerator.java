/*
 * Creates RSA key pairs and X.509 v3 certificates with BouncyCastle's generator, and converts
 * certificates and keys to and from encoded bytes. A root bundle is made first and is self-signed.
 * Its private key is then passed as the signer to createHostCertificate or
 * generateSignedCertificate. Failures are printed and reported as null results rather than thrown.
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1StreamParser;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1SequenceParser;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.bouncycastle.x509.X509V3CertificateGenerator;

public class CertificateGenerator {
  /**
   * Builds a CA certificate (critical BasicConstraints with cA true, no KeyUsage). The null signer
   * makes createBundle sign with the freshly generated key, so the certificate is self-signed.
   */
  public CertificateBundle createRootCertificate() {
    return createBundle("Root", true, false, null);
  }

  /**
   * Builds a non-CA certificate with KeyUsage for a new key pair and signs it with privKey,
   * normally the root bundle's private key. The returned bundle holds the new pair, not the
   * signer's key.
   */
  public CertificateBundle createHostCertificate(final PrivateKey privKey) {
    return createBundle("Host", false, true, privKey);
  }

  /**
   * Certifies an existing public key rather than a new one, with the same names, serial and
   * validity as createBundle. The certificate is marked non-CA, has no KeyUsage and is signed by
   * rootPrivKey.
   */
  public X509Certificate generateSignedCertificate(
      final String certRole,
      final PublicKey certPublicKey,
      final PrivateKey rootPrivKey) {
    final Hashtable<Object, String> attrs =
        new Hashtable<Object, String>();
    final Vector<Object> order = new Vector<Object>();

    attrs.put(X509Principal.C, "SE");
    attrs.put(X509Principal.O, "Sony");
    attrs.put(X509Principal.L, "Lund");
    order.addElement(X509Principal.C);
    order.addElement(X509Principal.O);
    order.addElement(X509Principal.L);

    // The issuer is parsed from this string and carries the role, while the subject is built from
    // the ordered C, O and L attributes. Issuer and subject therefore differ even on a self-signed
    // certificate.
    String dn = "C=SE, O=Sony, OU=iOSSync " + certRole + " Certificate";
    X509V3CertificateGenerator certGen = new X509V3CertificateGenerator();
    certGen.setIssuerDN(new X509Principal(dn));
    certGen.setSubjectDN(new X509Principal(order, attrs));
    // Both generators in this class give every certificate serial 1.
    certGen.setSerialNumber(BigInteger.valueOf(1L));
    certGen.setSignatureAlgorithm("SHA1withRSAEncryption");

    Date startDate = new Date(System.currentTimeMillis());
    // 1000L forces long arithmetic: 1000 * 60 * 60 * 24 * 7300 = 630 720 000 000 ms, about 20
    // years of 365 days, which would overflow an int.
    Date endDate = new Date(System.currentTimeMillis() + 1000L * 60 * 60 * 24 * (365 * 20));
    certGen.setNotBefore(startDate);
    certGen.setNotAfter(endDate);
    certGen.setPublicKey(certPublicKey);
    certGen.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(false));

    X509Certificate cert = null;
    try {
      cert = certGen.generate(rootPrivKey);
      // A validity exception is thrown after cert has been assigned, so that certificate is still
      // returned; a signing failure leaves cert null.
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
   * Shared builder. It generates a 2048-bit RSA pair, certifies its public key, and signs with
   * rootPrivKey or, when that is null, with the new private key. isCa sets the critical
   * BasicConstraints flag, and setKeyUsage adds KeyUsage.
   */
  private CertificateBundle createBundle(
      final String certRole,
      final boolean isCa,
      final boolean setKeyUsage,
      final PrivateKey rootPrivKey) {
    final KeyPair keyPair = generateKeyPair();
    final Hashtable<Object, String> attrs =
        new Hashtable<Object, String>();
    final Vector<Object> order = new Vector<Object>();

    attrs.put(X509Principal.C, "SE");
    attrs.put(X509Principal.O, "Sony");
    attrs.put(X509Principal.L, "Lund");
    order.addElement(X509Principal.C);
    order.addElement(X509Principal.O);
    order.addElement(X509Principal.L);

    String dn = "C=SE, O=Sony, OU=iOSSync " + certRole + " Certificate";
    X509V3CertificateGenerator certGen = new X509V3CertificateGenerator();
    certGen.setIssuerDN(new X509Principal(dn));
    certGen.setSubjectDN(new X509Principal(order, attrs));
    certGen.setSerialNumber(BigInteger.valueOf(1L));
    certGen.setSignatureAlgorithm("SHA1withRSAEncryption");

    Date startDate = new Date(System.currentTimeMillis());
    Date endDate = new Date(System.currentTimeMillis() + 1000L * 60 * 60 * 24 * (365 * 20));
    certGen.setNotBefore(startDate);
    certGen.setNotAfter(endDate);
    certGen.setPublicKey(keyPair.getPublic());
    certGen.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(isCa));

    if (setKeyUsage) {
      // The mask 20 * 8 = 160 is passed unchanged to KeyUsage; false makes the extension
      // non-critical.
      certGen.addExtension(X509Extensions.KeyUsage, false, new KeyUsage(20 * 8));
    }

    X509Certificate cert = null;
    try {
      // A null signer means self-signed, which is how the root is made.
      PrivateKey privKey = (rootPrivKey == null ? keyPair.getPrivate() : rootPrivKey);
      cert = certGen.generate(privKey);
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

    // The bundle always carries the newly generated pair, even when another key signed the
    // certificate.
    CertificateBundle certificateBundle = new CertificateBundle(keyPair, cert);
    loadBundle(certificateBundle.getEncodedCertificate(), certificateBundle.getEncodedPrivateKey());
    return certificateBundle;
  }

  /**
   * Build a String containing a UTCTime representation of the input Date object.
   */
  private String formatUtcTime(Date time) {
    // The pattern yields 13 characters: two-digit year, month, day, hour, minute, second, then a
    // literal Z. Locale.US keeps the digits ASCII.
    SimpleDateFormat dateF = new SimpleDateFormat("yyMMddHHmmss'Z'", Locale.US);

    // A zero offset makes every field UTC, so the trailing Z holds whatever the device's zone is.
    dateF.setTimeZone(new SimpleTimeZone(0, "Z"));

    return dateF.format(time);
  }

  /**
   * Parses DER certificate bytes and PKCS#8 key bytes, taking the public half from the
   * certificate. Returns null if the certificate cannot be parsed; a key that cannot be parsed
   * instead gives a bundle whose pair has a null private key.
   */
  public CertificateBundle loadBundle(byte[] encodedCertBytes, byte[] encodedKeyBytes) {
    CertificateBundle bundle = null;
    try {
      CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
      ByteArrayInputStream inStream = new ByteArrayInputStream(encodedCertBytes);
      X509Certificate cert = (X509Certificate) certificateFactory.generateCertificate(inStream);
      RSAPrivateKey privKey = parsePrivateKey(encodedKeyBytes);
      KeyPair keyPair = new KeyPair(cert.getPublicKey(), privKey);
      bundle = new CertificateBundle(keyPair, cert);
    } catch (CertificateException e) {
      e.printStackTrace();
    }

    return bundle;
  }

  /**
   * Returns a fresh 2048-bit RSA pair, or null if RSA is unavailable.
   */
  public KeyPair generateKeyPair() {
    KeyPair kpair = null;
    try {
      KeyPairGenerator kpGen = KeyPairGenerator.getInstance("RSA");
      kpGen.initialize(2048);
      kpair = kpGen.generateKeyPair();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }

    return kpair;
  }

  /**
   * Reads the first PEM block and expects its DER content to be a SEQUENCE whose first two
   * elements are INTEGERs, modulus then public exponent (the PKCS#1 RSAPublicKey layout). Other
   * layouts fail the casts; I/O, algorithm and key-spec errors return null.
   */
  public PublicKey parsePublicKey(byte[] encodedBytes) {
    PublicKey pKey = null;
    try {
      String keyString = new String(encodedBytes, "UTF-8");
      PemReader pemReader = null;
      StringReader stringReader = new StringReader(keyString);
      pemReader = new PemReader(stringReader);

      PemObject pemObj = pemReader.readPemObject();
      pemObj.getType();
      byte[] byteBuffer = pemObj.getContent();

      ASN1StreamParser parser = new ASN1StreamParser(byteBuffer);
      ASN1SequenceParser seqParser = (ASN1SequenceParser) parser.readObject();

      ASN1Sequence derSeq = (ASN1Sequence) seqParser.toASN1Primitive();

      ASN1Encodable[] seqEncodedItems = derSeq.toArray();

      ASN1Integer modulus = (ASN1Integer) seqEncodedItems[0];
      ASN1Integer exponent = (ASN1Integer) seqEncodedItems[1];

      RSAPublicKeySpec ksspec =
          new RSAPublicKeySpec(
              modulus.getValue(),
              exponent.getValue());
      KeyFactory fact = KeyFactory.getInstance("RSA");
      pKey = (RSAPublicKey) fact.generatePublic(ksspec);
    } catch (IOException e) {
      e.printStackTrace();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    } catch (InvalidKeySpecException e) {
      e.printStackTrace();
    }

    return pKey;
  }

  /**
   * Takes raw PKCS#8 DER bytes, not PEM text, such as getEncodedPrivateKey returns. Returns null
   * if they cannot be decoded.
   */
  public RSAPrivateKey parsePrivateKey(byte[] encodedBytes) {
    RSAPrivateKey pKey = null;
    try {
      KeyFactory fact = KeyFactory.getInstance("RSA");
      PKCS8EncodedKeySpec privKeySpec = new PKCS8EncodedKeySpec(encodedBytes);

      pKey = (RSAPrivateKey) fact.generatePrivate(privKeySpec);
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    } catch (InvalidKeySpecException e) {
      e.printStackTrace();
    }

    return pKey;
  }

  /**
   * Pairs a certificate with its key pair; in host bundles a different key signed the certificate.
   */
  public static class CertificateBundle {
    X509Certificate certificate;
    KeyPair keyPair;

    public CertificateBundle() {
    }

    public CertificateBundle(KeyPair keyPair, X509Certificate certificate) {
      this.keyPair = keyPair;
      this.certificate = certificate;
    }

    public KeyPair getKeyPair() {
      return keyPair;
    }

    public X509Certificate getCertificate() {
      return certificate;
    }

    /**
     * DER bytes of the certificate, or null if encoding fails.
     */
    public byte[] getEncodedCertificate() {
      byte[] encodedCert = null;
      try {
        encodedCert = certificate.getEncoded();
      } catch (CertificateEncodingException e) {
        e.printStackTrace();
      }

      return encodedCert;
    }

    /**
     * Base64.DEFAULT wraps lines at 76 characters and ends with a newline, so the END marker
     * starts on its own line.
     */
    public String getPemCertificate() {
      final String pem = "-----BEGIN CERTIFICATE-----\n"
            + Base64.encodeToString(getEncodedCertificate(), Base64.DEFAULT)
            + "-----END CERTIFICATE-----\n";

      return pem;
    }

    /**
     * Base64 of the whole PEM text, markers included, which adds a second layer of encoding;
     * returns null if UTF-8 is unsupported.
     */
    public String getPemCertificateBase64() {
      try {
        return Base64.encodeToString(getPemCertificate().getBytes("UTF-8"), Base64.DEFAULT);
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
        return null;
      }
    }

    /**
     * For RSA keys from KeyPairGenerator this is the PKCS#8 encoding that parsePrivateKey reads
     * back.
     */
    public byte[] getEncodedPrivateKey() {
      return keyPair.getPrivate().getEncoded();
    }

    @Override
    public String toString() {
      return "Cert: " + certificate + " keyPair: " + keyPair;
    }
  }
}
