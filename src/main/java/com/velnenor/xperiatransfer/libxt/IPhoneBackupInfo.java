/*
 * Holds what IPhoneBackupHelper learns about one iOS backup: file entries, sizes, counts and
 * details keyed by content-type strings, plus key state. The getters turn a content type into its
 * string key and return 0 or null when nothing was stored. The object owns the native session
 * assigned by the helper and destroys it when finalized.
 */
package com.velnenor.xperiatransfer.libxt;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class IPhoneBackupInfo
{
	// We keep information about the backup here 
	// The internal session is the opaque native session returned by xtCreateBackupInfo()
	
	public boolean valid = false;
	public String deviceName = "";
	public String displayName = "";
	public String productVersion = "";
	public String backupDate = "";
	public ArrayList<IPhoneFileInfo> files = new ArrayList<IPhoneFileInfo>();
	public Map<String, Long> contentSizes = new TreeMap<String, Long>();
	public Map<String, Integer> contentCounts = new TreeMap<String, Integer>();
	public Map<String, ContentInfo> contentInfos = new TreeMap<String, ContentInfo>();
	public boolean hasKeys = false;
	public boolean unlockError = false;
	private Object mInternalSession = null;

	/**
	 * Returns 0 both for a type with no string name and for one never queried, so 0 does not tell
	 * missing data apart from an empty category.
	 */
	public long getContentSize(IPhoneContentMerger.ContentType contentType)
	{
		String contentTypeString = IPhoneContentMerger.getContentTypeString(contentType);
		if (contentTypeString != null)
		{
			Long contentSize = contentSizes.get(contentTypeString);
			if (contentSize != null)
				return contentSize.longValue();
		}
		return 0;
	}

	public int getContentCount(IPhoneContentMerger.ContentType contentType)
	{
		String contentTypeString = IPhoneContentMerger.getContentTypeString(contentType);
		if (contentTypeString != null)
		{
			Integer contentCount = contentCounts.get(contentTypeString);
			if (contentCount != null)
				return contentCount.intValue();
		}
		return 0;
	}
	
	public ContentInfo getContentInfo(ContentInfo.ContentInfoType contentType)
	{
		String contentTypeString = ContentInfo.getContentInfoTypeString(contentType);
		if (contentTypeString != null)
		{
			return contentInfos.get(contentTypeString);
		}
		return null;
	}

	/**
	 * Returns 0 when no entry exists or the entry is not marked valid.
	 */
	public int getContentInfoCount(ContentInfo.ContentInfoType contentType)
	{
		ContentInfo contentInfo = getContentInfo(contentType);
		if (contentInfo != null && contentInfo.valid)
			return contentInfo.count;
		return 0;
	}
	
	/**
	 * This object holds the native session and destroys it in finalize, once nothing uses it.
	 */
	public void assignInternalSession(Object session)
	{
		mInternalSession = session;
	}

	@Override
	protected void finalize()
	{
		if (mInternalSession != null)
			IPhoneBackupHelper.xtDestroyBackupInfo(mInternalSession);
	}
	
	/**
	 * Stays null until a session is assigned; internalDecryptFile treats null as failure.
	 */
	public Object getInternalSession()
	{
		return mInternalSession;
	}
}
