/*
 * Decides whether the server's chain is accepted, using the owning wrapper's certificate as the
 * trust anchor and as the only advertised issuer.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.crypto;

import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

class SslTrustManager implements X509TrustManager {
  final SslEngineWrapper owner;

  SslTrustManager(SslEngineWrapper owner) {
    this.owner = owner;
  }

  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType) {
  }

  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType)
      throws CertificateException {
    // The device certificate of the pair record is signed with the root key this engine holds.
    try {
      // Only the first certificate is checked. A bad signature, unusable key or missing algorithm
      // becomes a CertificateException, which stops the handshake.
      chain[0].verify(owner.certificate.getPublicKey());
    } catch (GeneralSecurityException e) {
      throw new CertificateException(e);
    }
  }

  @Override
  public X509Certificate[] getAcceptedIssuers() {
    return new X509Certificate[] { owner.certificate };
  }
}
