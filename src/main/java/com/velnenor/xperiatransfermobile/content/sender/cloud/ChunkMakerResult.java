package com.velnenor.xperiatransfermobile.content.sender.cloud;

import com.velnenor.xperiatransfermobile.content.file.FileInformation;

/**
 * ChunkMakerResult contains a chunk and the status of the ChunkMaker
 */
public class ChunkMakerResult {

	private FileInformation mChunk;

	private ChunkMakerResultStatus mStatus;

	/**
	 * Stays 1.0, meaning no compression, until it is set or calculated from the totals.
	 */
	private double mCompressRatio = 1.0;
	private long mTotalUncompressedSize;
	private long mTotalCompressedSize;

	private long mMinVersionCode;

	public ChunkMakerResult(ChunkMakerResultStatus status) {
		mStatus = status;
	}

	public ChunkMakerResultStatus getStatus() {
		return mStatus;
	}

	public void setStatus(ChunkMakerResultStatus status) {
		mStatus = status;
	}

	public void setChunk(FileInformation chunk) {
		mChunk = chunk;
	}

	public FileInformation getChunk() {
		return mChunk;
	}

	/**
	 * @return The compressed size as a ratio of the uncompressed size
	 */
	public double getCompressRatio() {
		return mCompressRatio;
	}

	/**
	 * Set the compress ratio
	 *
	 * @param compressRatio
	 */
	public void setCompressRatio(double compressRatio) {
		mCompressRatio = compressRatio;
	}

	/**
	 * Calculate compression ratio based on total sizes.
	 */
	public void calculateCompressionRatio() {
		// Example: 400 compressed bytes of 1000 uncompressed give 0.4. With both totals zero the
		// double division gives NaN, and with only the uncompressed total zero it gives Infinity.
		mCompressRatio = ((double) mTotalCompressedSize / (double) mTotalUncompressedSize);
	}

	/**
	 * Update the uncompressed size
	 *
	 * @param size
	 * @param add   Add the size to the already existing total size ?
	 */
	public void updateTotalUncompressedSize(long size, boolean add) {
		// When add is true the size is accumulated; when false it replaces the total.
		if (add) {
			mTotalUncompressedSize += size;
		} else {
			mTotalUncompressedSize = size;
		}
	}

	/**
	 * Update the compressed size
	 *
	 * @param size
	 * @param add   Add the size to the already existing total size ?
	 */
	public void updateTotalCompressedSize(long size, boolean add) {
		if (add) {
			mTotalCompressedSize += size;
		} else {
			mTotalCompressedSize = size;
		}
	}

	public long getContentMinVersionCode() {
		return mMinVersionCode;
	}

    public void setContentMinVersionCode(long versionCode) {
        mMinVersionCode = versionCode;
    }
}
