package com.velnenor.xperiatransfermobile.content.sender.cloud;

/**
 * Status of the result when trying to create a Chunk.
 *
 */
public enum ChunkMakerResultStatus {
	/**
	 * Indicating that everything was OK
	 */
	OK,

	/**
	 * Indicating that the end of file has been reached
	 */
	NO_MORE_DATA,

	/**
	 * Indicating that something went wrong during generation of the chunks
	 */
	ERROR_GENERIC,

	/**
	 * Indicating that the class is still initializing
	 */
	INITIALIZING
}
