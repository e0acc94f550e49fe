/*
 * Holds a 20-byte TCP header in a big-endian ByteBuffer and reads or writes each field at its
 * fixed offset, so setters may be called in any order. The 16-bit word at offset 12 packs the data
 * offset (top four bits), four reserved bits and the eight flag bits, and the flag helpers mask
 * and merge that word. fromBuffer copies a header out of a larger received buffer and moves that
 * buffer past it.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.mux;

import java.nio.ByteBuffer;

public class TcpHeader {
    /**
     * ByteBuffer.allocate gives big-endian order, which is network byte order; every accessor uses
     * an absolute index, so the buffer position does not affect them.
     */
    private ByteBuffer buffer = ByteBuffer.allocate(20);
    public TcpHeader() {
        // Data offset 5 counts 32-bit words, that is, a 20-byte header with no options; this sets
        // the word at 12 to 0x5000.
        setOffset((byte)5);
    }
    /**
     * Reads from the source's backing array at its current position, without adding any array
     * offset, and needs 20 bytes there; the source position moves past the header so the payload
     * follows, and the copied word at 12 replaces the constructor's offset.
     */
    public static TcpHeader fromBuffer(ByteBuffer buffer) {
        TcpHeader header = new TcpHeader();
        int pos = buffer.position();
        header.buffer.put(buffer.array(), pos, 20);
        buffer.position(pos+20);
        return header;
    }
    public void setSourcePort(short port) {
        buffer.putShort(0, port);
    }
    public short getSourcePort() {
        return buffer.getShort(0);
    }
    public void setDestPort(short port) {
        buffer.putShort(2, port);
    }
    public short getDestPort() {
        return buffer.getShort(2);
    }
    public void setSeq(int seq) {
        buffer.putInt(4, seq);
    }
    public int getSeq() {
        return buffer.getInt(4);
    }
    public void setAckSeq(int seq) {
        buffer.putInt(8, seq);
    }
    public int getAckSeq() {
        return buffer.getInt(8);
    }
    public void setFlags(short flags) {
        buffer.putShort(12, flags);
    }
    public short getFlags() {
        return buffer.getShort(12);
    }
    public void setWindow(short window) {
        buffer.putShort(14, window);
    }
    public short getWindow() {
        return buffer.getShort(14);
    }
    public short getChecksum() {
        return buffer.getShort(16);
    }
    public short getUrgentPointer() {
        return buffer.getShort(18);
    }
    public ByteBuffer getBuffer() {
        return buffer;
    }
    /**
     * The flag masks are the standard TCP bits in the low byte of the word at offset 12.
     */
    public boolean isCwr() {
        return hasFlag((short) 128);
    }
    public boolean isEce() {
        return hasFlag((short) 64);
    }
    public boolean isUrg() {
        return hasFlag((short) 32);
    }
    public boolean isAck() {
        return hasFlag((short) 16);
    }
    public boolean isPsh() {
        return hasFlag((short) 8);
    }
    public boolean isRst() {
        return hasFlag((short) 4);
    }
    public void setSyn(boolean set) {
        setFlag(set, (short) 2);
    }
    public boolean isSyn() {
        return hasFlag((short) 2);
    }
    public boolean isFin() {
        return hasFlag((short) 1);
    }
    public byte getOffset() {
        // Example: flags 0x5012 give 5.
        return (byte) ((((getFlags() & (short)0xf000) & 0xffff) >> 12) & 0xf);
    }
    public void setOffset(byte offset) {
        // Only the low four bits of offset survive the cast to short, and the low 12 bits of the
        // word are kept.
        setFlags((short) (((offset << 12) | (getFlags() & (short)0xfff))));
    }
    public byte getReserved() {
        return (byte) (((getFlags() & (short)0xf00) >> 8) & 0xf);
    }
    private void setFlag(boolean isSet, short flag) {
        // Sets the bit when isSet and clears it otherwise, keeping every other bit; e.g. 0x5000
        // with SYN set gives 0x5002.
        setFlags((short)((((isSet ? (flag & 0xffffffff) : 0x0000) | (~flag & (getFlags()))) & 0xffff)));
    }
    private boolean hasFlag(short flag) {
        // True only when every bit of the mask is set.
        return ((getFlags() & flag)==flag);
    }

    @Override
    public String toString() {
        return
            "TCPHeader> " +
                "source: " + getSourcePort() +
                " dest: " + getDestPort() +
                " seq: " + getSeq() +
                " ackseq: " + getAckSeq() +
                " window: " + getWindow() +
                " chksum: " + getChecksum() +
                " urgptr: " + getUrgentPointer() +
                " flags + " + getFlags() + ">" +
                " cwr: " + isCwr() +
                " ack: " + isAck() +
                " syn: " + isSyn() +
                " fin: " + isFin() +
                " ece: " + isEce() +
                " rst: " + isRst() +
                " psh: " + isPsh() +
                " urg: " + isUrg() +
                " offset: " + getOffset() +
                " reserved: " + getReserved();
    }
}
