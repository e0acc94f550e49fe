/*
 * Sends each plist as a 4-byte big-endian length followed by the body, either UTF-8 XML or binary
 * when format is 2. One of three channels carries the bytes: a SecureConnection if built with one,
 * otherwise an SslEngineWrapper once setTransport has set one, otherwise the raw mux connection.
 * Sends go out in chunks of at most 12288 bytes. Receives read the header and then the body into a
 * reused 128 KiB buffer, which grows when a plist is larger. Checked exceptions from receiving are
 * rethrown without being declared.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.device;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.velnenor.xperiatransfermobile.ios.iossync.crypto.SslEngineWrapper;
import com.velnenor.xperiatransfermobile.ios.iossync.mux.TcpMuxManager;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Sends and receives length-prefixed plists over a mux connection, a secure
 * connection or an SSL transport.
 */
public class PlistTransport {
	private TcpMuxManager muxManager;
	private SecureConnection service;
	private TcpMuxManager.Connection muxConnection;
	private SslEngineWrapper transport;
	/**
	 * Reused by every receive; a receive that outgrows it works on a larger local copy, and this
	 * field keeps the original.
	 */
	private ByteBuffer buffer;
	/**
	 * Only the value 2 selects binary output; every other value sends XML.
	 */
	private int format;

	public PlistTransport(TcpMuxManager muxManager, TcpMuxManager.Connection connection) {
		this.muxManager = muxManager;
		this.muxConnection = connection;
		this.transport = null;
		buffer = ByteBuffer.allocate(128*1024);
		format = 1;
	}
	
	public PlistTransport(SecureConnection secureConnection) {
		service = secureConnection;
		buffer = ByteBuffer.allocate(128*1024);
		format = 1;
	}
	
	public void sendPlist(NSObject plist) throws IOException {
		try {
			// The XML text is built even when binary output is chosen.
			String data = plist.toXMLPropertyList();
			byte[] buf;
			if (format == 2) {
				buf = BinaryPropertyListWriter.writeToArray(plist);
			} else {
				buf = data.getBytes("UTF-8");
			}

			// ByteBuffer writes big-endian by default, so a 300-byte body goes out as 00 00 01 2C
			// followed by the body, 304 bytes in all.
			ByteBuffer framed = ByteBuffer.allocate(buf.length + 4);
			framed.putInt(buf.length);
			framed.put(buf);
			((Buffer) framed).flip();
			
			sendBuffer(framed);
		} catch (UnsupportedEncodingException ex) {

		}
	}

	/**
	 * Sends the buffer in chunks and then restores its position and limit. For example, 30000
	 * bytes go out as 12288, 12288 and 5424.
	 */
	private void sendBuffer(ByteBuffer buffer) throws IOException {
		int pos = buffer.position();
		int limit = buffer.limit();
		while (buffer.hasRemaining()) {
			int EMULATED_BLOCK_SIZE = 12288;
			int n = buffer.remaining();
			if (n < EMULATED_BLOCK_SIZE) {
				n = buffer.remaining();
			} else {
				n = EMULATED_BLOCK_SIZE;
			}
			((Buffer) buffer).limit(buffer.position() + n);
			boolean ok = true;
			if (service != null) {
				ok = service.writeBuffer(buffer);
			} else if (transport != null) {
				int num = transport.write(buffer);
				ok = num > 0;
			} else {
				ok = muxManager.send(muxConnection, buffer);
			}
			if (!ok) {
				throw new SocketException("Error in sendData");
			}
			((Buffer) buffer).limit(limit);
		}
        ((Buffer) buffer).position(pos);
        ((Buffer) buffer).limit(limit);
	}
	
	/**
	 * Passes a timeout of 0 to the header reads; the body reads take no timeout.
	 */
	public NSObject receivePlist() {
		return receivePlistWithTimeout(0);
	}
	
	/**
	 * Returns null when a header read returns zero or less.
	 */
	public NSObject receivePlistWithTimeout(long timeout) {
		try {
			NSObject obj = null;
			try {
				byte[] objBytes = null;
				ByteBuffer buf = buffer;
				
				((Buffer) buf).position(0);
				((Buffer) buf).limit(4);
				// The limit of 4 keeps the header reads from taking any body bytes; pos counts the
				// header bytes received so far.
				int pos = 0;
				while (true) {
					int n = -1;

					if (service != null) {
						n = service.readTimeout(buf, timeout);
					} else if (transport != null) {
						n = transport.readWithTimeout(buf, timeout);
					} else {
						n = muxManager.receiveTimed(muxConnection, buf, timeout);
					}
					
					if (n <= 0) {
						return null;
					}
					pos += n;
					if (pos >= 4) {
						break;
					}
				}
				

				((Buffer) buf).flip();
				// Read big-endian, to match sendPlist.
				int len = buf.getInt();
				if (len < 0) {
					throw new IOException("Invalid plist length: " + len);
				}
				
				// The buffer grows as data arrives, so memory follows what the device actually sends.
				((Buffer) buf).limit(Math.min(len, buf.capacity()));
				
				pos = 0;
				
				while (pos < len) {
					int n = 0;
					// When the buffer is full, a new one of min(len, 2 × capacity) is allocated.
					// For len 300000, 131072 bytes fill the first buffer, the next holds 262144,
					// and the last holds 300000. The long arithmetic keeps the doubling from
					// overflowing int.
					if (pos == buf.capacity()) {
						ByteBuffer grown = ByteBuffer.allocate((int) Math.min((long) len, 2L * buf.capacity()));
						grown.put(buf.array(), 0, pos);
						buf = grown;
						((Buffer) buf).limit(buf.capacity());
					}
					((Buffer) buf).position(pos);
					if (service != null) {
						n = service.read(buf);
					} else if (transport != null) {
						n = transport.read(buf);
					} else {
						n = muxManager.receive(muxConnection, buf);
					}
					
					// A read of 0 loops and tries again; only a negative count ends the body read.
					if (n < 0) {
						throw new IOException("Connection closed while reading plist");
					}
					pos += n;
				}
				objBytes = new byte[len];
				System.arraycopy(buf.array(), 0, objBytes, 0, objBytes.length);

				obj = PropertyListParser.parse(objBytes);
				((Buffer) buffer).position(0);

			} catch (InterruptedException ex) {
				TransferLogger.warn("interrupted");
				Thread.currentThread().interrupt();
			} catch (IOException ex) {
				throw ex;
			} catch (Throwable ex) {
				ex.printStackTrace();
				throw new IOException("Unhandled exception in receivePlist", ex);
			}
			
			return obj;
		} catch (Throwable t) {
			// Lets an IOException reach callers such as the notification reader even though this
			// method declares none.
			throw sneakyThrow(t);
		}
	}
	
	public void setTransport(SslEngineWrapper transport) {
		this.transport = transport;
	}
	
	public SslEngineWrapper getTransport() {
		return transport;
	}
	
	public void setFormat(int format) {
		this.format = format;
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so no check happens at runtime and the original throwable is
		// thrown unchanged.
		throw (T) thrown;
	}

}
