/*
 * Runs a client-mode SSLEngine over one TcpMuxManager connection, turning plaintext into TLS
 * records and back. The caller constructs it with a certificate and key, calls setTransport and
 * setChannel, then calls completeHandshake until it finishes; until then read returns 0 and write
 * returns -1. Incoming ciphertext collects in mNetInBuffer, readFromChannel decrypts it into
 * mPlainInBuffer, and readWithTimeout copies it out. Write and the handshake wrap into
 * mNetOutBuffer, which flushNetBuffer sends. mPlainInBuffer and mNetOutBuffer stay in read mode,
 * so hasRemaining means bytes are still waiting.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.crypto;

import android.os.Build;
import android.util.Log;

import com.velnenor.xperiatransfermobile.ios.iossync.app.IosSyncManager;
import com.velnenor.xperiatransfermobile.ios.iossync.mux.TcpMuxManager;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

@SuppressWarnings("unused")
public class SslEngineWrapper {
  /**
   * Both managers keep this reference and read certificate and privateKey only when the engine
   * asks during the handshake. It is enough that the constructor sets those fields before the
   * handshake begins.
   */
  private KeyManager keyManager = new SslKeyManager(this);
  private TrustManager trustManager = new SslTrustManager(this);
  /* package */X509Certificate certificate;
  /* package */PrivateKey privateKey;

  private static boolean enabled = true;
  private SSLContext sslContext;
  private SSLEngine sslEngine;

  private TcpMuxManager mTransport;
  private TcpMuxManager.Connection mChannel;

  // Scratch buffers
  private ByteBuffer _mPlainOutBuffer;
  private ByteBuffer _mPlainScratchBuffer;
  private ByteBuffer _mNetScratchBuffer;
  private ByteBuffer _mNetInScratchBuffer;

  private ByteBuffer mNetInBuffer; // Encrypted input (from network to mSslEngine)
  private ByteBuffer mPlainInBuffer; // Plaintext input (from mSslEngine to consumer)
  private ByteBuffer mNetOutBuffer; // Encrypted output (from mSslEngine to network)

  private boolean mHandshaking;
  private boolean mClosed;
  private boolean mOutboundClosed;

  private SSLEngineResult.Status mLastStatus;
  private SSLEngineResult.HandshakeStatus mHandshakeStatus;

  /**
   * Consecutive empty read attempts. Only attempts after the first add to mWaitedMillis.
   */
  private int mReties;
  /**
   * Time spent in empty reads since the counters were last reset. Above 60 000 ms, readFromChannel
   * throws SocketTimeoutException.
   */
  private long mWaitedMillis;

  private ByteBuffer mEmptyBuffer;

  private IOException mLastIoException = null;

  private boolean mWriteFailed = false;
  private boolean mReadFailed = false;

  private boolean mShutdownSent = false;
  private boolean mWriteInterest = false;

  /**
   * While true, the write-interest check in completeHandshake never throws.
   */
  private static final boolean assertionsOff = true;

  /**
   * Both arguments are required. The key manager presents them as this side's identity, and the
   * trust manager checks the server against the certificate's public key.
   */
  public SslEngineWrapper(X509Certificate cert, PrivateKey privKey) {
    if (cert == null || privKey == null) {
      throw new RuntimeException("Fail");
    }
    certificate = cert;
    privateKey = privKey;

    try {
      sslContext = SSLContext.getInstance("SSL");
      sslContext.init(new KeyManager[]{keyManager}, new TrustManager[]{trustManager}, null);
      sslEngine = sslContext.createSSLEngine();

      TransferLogger.info("constructor, enabled Cipher suites:");
      for (String s : sslEngine.getEnabledCipherSuites()) {
        TransferLogger.logLocally(Log.INFO, "     " + s);
      }

      // 3DES (SSL_RSA_WITH_3DES_EDE_CBC_SHA) is no longer offered by the platform's SSL
      // provider, which rejects it.
      sslEngine.setEnabledCipherSuites(new String[]{
          "TLS_RSA_WITH_AES_128_CBC_SHA"
      });

      // Only the number before the first dot is used, e.g. "9.3" gives 9; a version string without
      // a dot makes substring throw.
      IosSyncManager mgr = IosSyncManager.getInstance();
      String verStr = mgr.getProductVersion();
      int offset = verStr.indexOf('.');
      int version = Integer.parseInt(verStr.substring(0, offset));

      // The wider protocol list is offered only above API 19 with a peer major version of 9 or
      // more; otherwise TLSv1 and SSLv3 only.
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT && version >= 9) {
        sslEngine.setEnabledProtocols(new String[]{"TLSv1.2", "TLSv1.1", "TLSv1", "SSLv3"});
      } else {
        sslEngine.setEnabledProtocols(new String[]{"TLSv1", "SSLv3"});
      }
    } catch (NoSuchAlgorithmException e) {
      TransferLogger.info("constructor, NoSuchAlgorithmException");
      e.printStackTrace();
    } catch (KeyManagementException e) {
      TransferLogger.info("constructor, KeyManagementException");
      e.printStackTrace();
    }
    // In client mode this side opens the handshake, and the key manager's client alias is used.
    sslEngine.setUseClientMode(true);

    SSLSession session = sslEngine.getSession();

    int appBufSize = session.getApplicationBufferSize() + 50;
    int netBufSize = session.getPacketBufferSize();

    _mPlainOutBuffer = ByteBuffer.allocateDirect(appBufSize);

    _mPlainScratchBuffer = ByteBuffer.allocateDirect(appBufSize);
    _mNetScratchBuffer = ByteBuffer.allocateDirect(netBufSize);
    _mNetInScratchBuffer = ByteBuffer.allocateDirect(netBufSize);

    // mNetInBuffer stays in write mode, collecting ciphertext from position 0. The other two are
    // read-mode buffers whose remaining bytes are data still to deliver or send.
    mNetInBuffer = ByteBuffer.allocate(session.getPacketBufferSize());
    mPlainInBuffer = ByteBuffer.allocate(session.getApplicationBufferSize() * 2);
    mNetOutBuffer = ByteBuffer.allocate(session.getPacketBufferSize());
    // Mark buffers as empty for now.
    mPlainInBuffer.position(mPlainInBuffer.limit());
    mNetOutBuffer.position(mNetOutBuffer.limit());

    try {
      // A failure to start is only printed; mHandshaking is still set and the engine's status
      // cached.
      sslEngine.beginHandshake();
    } catch (SSLException e) {
      e.printStackTrace();
    }

    mHandshakeStatus = sslEngine.getHandshakeStatus();
    // Stays true until finishHandshake, holding off read and write.
    mHandshaking = true;

    // Initialize the zero-length buffer
    mEmptyBuffer = ByteBuffer.allocate(0);
  }

  /**
   * Builds a separate TLS context with the same key and trust managers. Returns null if creation
   * or init fails.
   */
  public SSLContext createSslContext() {
    TransferLogger.info();
    SSLContext ctx = null;
    try {
      ctx = SSLContext.getInstance("TLS");
      ctx.init(new KeyManager[]{keyManager}, new TrustManager[]{trustManager}, null);
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    } catch (KeyManagementException e) {
      e.printStackTrace();
    }

    return ctx;
  }

  /**
   * Runs delegated tasks (if any).
   *
   * @throws IOException if the handshake still needs tasks afterwards
   */
  private void runDelegatedTasks() throws IOException {

    // Tasks run on the calling thread, which blocks until each one ends.
    for (; ; ) {
      Runnable runnable = sslEngine.getDelegatedTask();

      if (runnable == null) {
        break;
      }

      // do the task synchronously
      runnable.run();
    }
    // Refreshed here because completeHandshake switches on this cached value.
    mHandshakeStatus = sslEngine.getHandshakeStatus();

    if (mHandshakeStatus == HandshakeStatus.NEED_TASK) {
      throw new IOException("handshake shouldn't need additional tasks");
    }
  }

  public void setTransport(TcpMuxManager transport) {
    mTransport = transport;
  }

  /**
   * Zeroing the retry count restarts the timeout accounting for the new channel.
   */
  public void setChannel(TcpMuxManager.Connection channel) {
    mChannel = channel;
    mReties = 0;
  }

  private int readFromChannel(long timeout) throws IOException {
    // The start time matters only when an earlier attempt came back empty, so it is left at 0
    // otherwise.
    long startTime = (mReties == 0 ? 0 : System.currentTimeMillis());

    int ret = 0;
    try {
      /*
       * If we're empty, we know we could be blocked waiting for data from the other side. In that
       * case we must choose a blocking read with strict timeouts.
       */

      // The socket reads may throw SocketTimeoutException without declaring it;
      // this lets the catch clause below compile.
      if (false) {
        throw (SocketTimeoutException) null;
      }
      // With part of a record already buffered, the untimed read is used; an empty buffer waits up
      // to timeout.
      if (mNetInBuffer.position() > 0) {
        // If we have something in the buffer, try a non-blocking read in the hopes of getting more
        // data.
        mNetInBuffer.position();
        ret = mTransport.read(mChannel, mNetInBuffer);
      } else {
        ret = mTransport.receiveTimed(mChannel, mNetInBuffer, timeout);
      }
      // Any read that returns, even with 0 bytes, resets the counters. Only attempts ending in
      // SocketTimeoutException skip this line, so only a run of timeouts builds up mWaitedMillis.
      mReties = 0;
      mWaitedMillis = 0;
    } catch (InterruptedException e) {
      e.printStackTrace();
      Thread.currentThread().interrupt();
      throw new InterruptedIOException("Interrupted while reading");
    } catch (SocketTimeoutException e) {
      // try again
    }

    if (ret == 0) {
      // Didn't read anything
      if (mReties != 0) {
        long now = System.currentTimeMillis();
        mWaitedMillis += (now - startTime);
        if (mWaitedMillis > 60 * 1000) {
          // Timeout...
          mReties = 0;
          mWaitedMillis = 0;
          TransferLogger.debug("timeout");
          throw new SocketTimeoutException();
        }
      }
      mReties++;
    }

    // At end of stream the engine is told no more input is coming. Buffered bytes are still
    // unwrapped below, unless the buffer is empty or the last unwrap already needed more bytes.
    if (ret == -1) {
      // Read end-of-stream
      sslEngine.closeInbound();
      if (mNetInBuffer.position() == 0 || mLastStatus == Status.BUFFER_UNDERFLOW) {
        return -1;
      }
    }

    // Decrypt as much as possible
    mPlainInBuffer.clear();
    // Clearing mPlainInBuffer loses nothing, since readWithTimeout refills only once it is
    // drained. The flip puts the ciphertext into read mode for unwrap.
    mNetInBuffer.flip();

    SSLEngineResult res;
    // Handshake records consume input without producing plaintext, so unwrap repeats while the
    // engine wants to unwrap more and unconsumed bytes remain.
    do {
      res = sslEngine.unwrap(mNetInBuffer, mPlainInBuffer);
    } while (res.getStatus() == Status.OK
        && res.getHandshakeStatus() == HandshakeStatus.NEED_UNWRAP
        && res.bytesProduced() == 0
        && mNetInBuffer.hasRemaining());

    // FINISHED appears only in an SSLEngineResult, never from getHandshakeStatus. If it is not
    // caught here, the handshake is never marked done.
    if (res.getHandshakeStatus() == HandshakeStatus.FINISHED) {
      finishHandshake();
    }

    if (mPlainInBuffer.position() == 0
        && res.getStatus() == Status.OK
        && mNetInBuffer.hasRemaining()) {
      // If we produced nothing, but didn't consume fully a TLS packet,
      // then retry to unwrap again
      res = sslEngine.unwrap(mNetInBuffer, mPlainInBuffer);
    }

    mLastStatus = res.getStatus();
    mHandshakeStatus = res.getHandshakeStatus();

    // The peer sent close_notify; this side answers with its own and reports end of stream.
    if (mLastStatus == Status.CLOSED) {
      mClosed = true;
      sendCloseNotify();
      return -1;
    }

    // compact moves any partial record to the front and returns the buffer to write mode for the
    // next read. The flip readies the plaintext for copying.
    mNetInBuffer.compact();
    mPlainInBuffer.flip();

    // 0 means nothing was decrypted, e.g. only part of a record has arrived.
    return mPlainInBuffer.remaining();
  }

  /**
   * Drives the handshake until it finishes or cannot make progress.
   *
   * @throws IOException on transport or engine errors
   */
  public void completeHandshake() throws IOException {
    // Returns early, with mHandshaking still true, when earlier output is pending or a send was
    // partial, so the caller must call again.
    TransferLogger.info();
    for (; ; ) {
      // Sleep a little to stop us from spinning forever
      try {
        // Each pass waits 100 ms first, and an interrupt is swallowed, so the loop carries on.
        Thread.sleep(100);
      } catch (InterruptedException e) {
      }

      switch (mHandshakeStatus) {
        case NEED_UNWRAP: {
          // Each unwrap step waits up to 100 ms for data; the 60-second limit in readFromChannel
          // ends a stalled handshake.
          int ret = readFromChannel(100);
          if (ret == -1) {
            throw new IOException("Connection closed during handshake");
          }
          if (mHandshaking && (mLastStatus == Status.BUFFER_UNDERFLOW)) {
            // Try again
          }
        }
        break;

        case NEED_WRAP: {
          if (mNetOutBuffer.hasRemaining()) {
            if (!assertionsOff && !mWriteInterest) {
              throw new AssertionError("Write interest should be active: " + mNetOutBuffer);
            }
            // Pending output not yet sent, stop here
            return;
          }
          mNetOutBuffer.clear();
          // Wrapping an empty source yields only handshake records.
          SSLEngineResult res = sslEngine.wrap(mEmptyBuffer, mNetOutBuffer);
          mHandshakeStatus = res.getHandshakeStatus();
          mNetOutBuffer.flip();
          if (!flushNetBuffer()) {
            // Cannot make progress right now.
            return;
          }
        }
        break;
        case NEED_TASK: {
          runDelegatedTasks();
        }
        break;
        // Reached when a wrap result stored FINISHED in mHandshakeStatus.
        case FINISHED: {
          if (mHandshaking) {
            finishHandshake();
          }
          return;
        }
        // Also reached when the engine has no handshake in progress, e.g. after readFromChannel
        // already handled FINISHED.
        case NOT_HANDSHAKING: {
          // Finish immediately
          finishHandshake();
          return;
        }
      }
    }
  }

  private void finishHandshake() {
    mHandshaking = false;
  }

  /**
   * Wrapping nothing after the outbound side is closed makes the engine emit its close_notify
   * record. If that fails, the connection is closed without it.
   */
  private void sendCloseNotify() throws IOException {
    TransferLogger.info();
    mNetOutBuffer.clear();
    try {
      sslEngine.wrap(mEmptyBuffer, mNetOutBuffer);
    } catch (SSLException e) {
      TransferLogger.error("Error during shutdown.\n" + e.toString());
      mTransport.closeConnection(mChannel);
      return;
    }
    mNetOutBuffer.flip();
    flushNetBuffer();
  }

  /**
   * Repeated calls do nothing. If earlier ciphertext is still pending, close_notify is not sent.
   */
  public void close() throws IOException {
    if (mClosed) {
      return;
    }
    // Do a clean shutdown by attempting to send a SSL close notify;

    mClosed = true;
    mOutboundClosed = true;
    mLastIoException = null;

    TransferLogger.info("calling mSslEngine.closeOutbound");
    sslEngine.closeOutbound();

    // Pending output still unsent
    if (mNetOutBuffer.hasRemaining()) {
      return;
    }

    sendCloseNotify();
  }

  private boolean flushNetBuffer() throws IOException {
    // On a failed send, the pending bytes are dropped by moving position to limit, so nothing
    // treats them as still pending.
    if (!mTransport.send(mChannel, mNetOutBuffer)) {
      // Didn't write, disregard and report the failure
      mNetOutBuffer.position(mNetOutBuffer.limit());
      throw new IOException("Failed to send");
    }

    // After a partial send the rest stays pending, and write returns 0 until it is gone.
    if (mNetOutBuffer.hasRemaining()) {
      TransferLogger.error("Failed to write");
      return false;
    }

    return true;
  }

  /**
   * Returns -1 during the handshake and 0 while ciphertext is pending. Otherwise it wraps one
   * record from src, sends it and returns the plaintext bytes taken: a 20 000-byte src gives at
   * most 16 384, so the caller loops.
   */
  public int write(ByteBuffer src) throws IOException {
    if (mHandshaking) {
      TransferLogger.warn("Writing not possible during handshake");
      return -1;
    }

    if (mNetOutBuffer.hasRemaining()) {
      return 0;
    }

    mNetOutBuffer.clear();
    SSLEngineResult res = sslEngine.wrap(src, mNetOutBuffer);
    mNetOutBuffer.flip();

    flushNetBuffer();
    return res.bytesConsumed();
  }

  public int read(ByteBuffer dst) throws IOException {
    // Uses a fixed 60 000 ms receive timeout.
    return readWithTimeout(dst, 60 * 1000);
  }

  /**
   * Returns 0 during the handshake or when nothing was decrypted, -1 at end of stream, otherwise
   * the number of bytes copied.
   */
  public int readWithTimeout(ByteBuffer dst, long timeout) throws IOException {
    if (mHandshaking) {
      return 0;
    }
    if (sslEngine.isInboundDone()) {
      return -1;
    }

    // Buffered plaintext is served before the network is touched. With 300 bytes left and room for
    // 100 in dst, 100 are returned and 200 wait for the next call.
    if (!mPlainInBuffer.hasRemaining()) {
      // Need to refresh the plain in buffer
      int ret = readFromChannel(timeout);
      if (ret == -1 || ret == 0) {
        return ret;
      }
    }

    // Have some bytes, pass them on...
    int nToRead = Math.min(mPlainInBuffer.remaining(), dst.remaining());
    for (int i = 0; i < nToRead; i++) {
      dst.put(mPlainInBuffer.get());
    }

    return nToRead;
  }
}
