/*
 * Hands the SSL context the owning wrapper's certificate and private key whatever alias or key
 * type is requested. The fixed alias "iossync" is chosen as client and "iossyncs" as server.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.crypto;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

class SslKeyManager implements X509KeyManager {
  final SslEngineWrapper owner;

  SslKeyManager(SslEngineWrapper owner) {
    this.owner = owner;
  }

  @Override
  public X509Certificate[] getCertificateChain(String alias) {
    // A one-element chain: the wrapper's certificate alone is sent, with no issuer certificates.
    return new X509Certificate[] { owner.certificate };
  }

  @Override
  public String[] getClientAliases(String keyType, Principal[] principals) {
    return new String[] { "iossync" };
  }

  @Override
  public String[] getServerAliases(String keyType, Principal[] principals) {
    return new String[] { "iossyncs" };
  }

  @Override
  public PrivateKey getPrivateKey(String alias) {
    return owner.privateKey;
  }

  @Override
  public String chooseClientAlias(String[] keyTypes, Principal[] principals, Socket socket) {
    return "iossync";
  }

  @Override
  public String chooseServerAlias(String keyType, Principal[] principals, Socket socket) {
    return "iossyncs";
  }
}
