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
    return new X509Certificate[] { owner.certificate };
  }

  @Override
  public String[] getClientAliases(String s, Principal[] principals) {
    return new String[] { "iossync" };
  }

  @Override
  public String[] getServerAliases(String s, Principal[] principals) {
    return new String[] { "iossyncs" };
  }

  @Override
  public PrivateKey getPrivateKey(String s) {
    return owner.privateKey;
  }

  @Override
  public String chooseClientAlias(String[] strings, Principal[] principals, Socket socket) {
    return "iossync";
  }

  @Override
  public String chooseServerAlias(String s, Principal[] principals, Socket socket) {
    return "iossyncs";
  }
}
