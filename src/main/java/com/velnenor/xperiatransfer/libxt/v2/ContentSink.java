package com.velnenor.xperiatransfer.libxt.v2;

/**
 * A native merge output (a legacy XML file or a contact callback) to be used with an XTSession.
 */
public class ContentSink {
	Object internalMergeOutput;

	public ContentSink(Object mergeOutput) {
		internalMergeOutput = mergeOutput;
	}
}
