/*
 * Extends RecordedContent2 with playback, channel, description and DTCP streaming fields, read
 * from a database Cursor after the parent's own columns. fromCursor first delegates to the parent
 * and reads the extra columns only if that succeeds. Any column the cursor lacks is skipped, so
 * that field keeps its current value. setDtcpLists turns two parallel comma-separated strings into
 * DtcpUrlEntry objects sorted by bitrate, highest first. toRecordContentInfo copies a subset of
 * the fields into a service message object.
 */
package jp.quavirel.xit.wireless.app;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.quavirel.AirTunerService.Message.RecordContentInfo;

public class RecordedContent extends RecordedContent2 {

	private String contentUri = null;
	private long resumeOffset = 0;
	private int serviceId2 = -1;
	private String channelName = null;
	private int channelNr = 0;
	private String description = null;
	private String longDescription = null;
	private int creationTime2 = 0;
	private long startOffset = 0;
	/**
	 * Never null. setDtcpLists clears and refills this same list, and getDtcpEntries returns the
	 * field itself, so callers see later changes.
	 */
	private List<DtcpUrlEntry> dtcpEntries = new ArrayList<>();
	private int copyQuality = 0;
	
	public RecordedContent() {
	}
	
	public void setContentUri(String contentUri) {
		this.contentUri = contentUri;
	}

	public String getContentUri() {
		return contentUri;
	}
	
	public void setResumeOffset (long resumeOffset) {
		this.resumeOffset = resumeOffset;
	}
	
	public long getResumeOffset() {
		return resumeOffset;
	}

	/**
	 * The override reads and writes serviceId2 in this class, so getServiceId returns the value
	 * stored here.
	 */
	@Override
	public void setServiceId(int ServiceId2) {
		this.serviceId2 = ServiceId2;
	}
	
	@Override
	public int getServiceId() {
		return serviceId2;
	}
	
	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}
	
	public String getChannelName() {
		return channelName;
	}
	
	public void setChannelNr(int channelNr) {
		this.channelNr = channelNr;
	}
	
	public int getChannelNr() {
		return channelNr;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setLongDescription(String longDescription) {
		this.longDescription = longDescription;
	}
	
	public String getLongDescription() {
		return longDescription;
	}
	
	/**
	 * Like the service id, the creation time is kept in this class's own creationTime2 field
	 * through these overrides.
	 */
	@Override
	public void setCreationTime(int creationTime2) {
		this.creationTime2 = creationTime2;
	}
	
	@Override
	public int getCreationTime() {
		return creationTime2;
	}
	
	public void setStartOffset(long startOffset) {
		this.startOffset = startOffset;
	}
	
	public long getStartOffset() {
		return startOffset;
	}
	
	public List<DtcpUrlEntry> getDtcpEntries() {
		return dtcpEntries;
	}

	/**
	 * A null or empty string on either side clears the entries. If the two strings split into
	 * different counts, the method returns and the previous entries stay. Example: "u1,u2" with
	 * "2000,8000" gives u2/8000 first, then u1/2000. A non-numeric bitrate makes parseInt throw
	 * after the list was already cleared.
	 */
	public void setDtcpLists(String urlList, String bitrateList) {
		if (urlList == null || urlList.isEmpty() || bitrateList == null || bitrateList.isEmpty()) {
			dtcpEntries.clear();
			return;
		}
		String[] urls = urlList.split(",");
		String[] birates = bitrateList.split(",");
		if (urls.length != birates.length) {
			return;
		}
		dtcpEntries.clear();
		for (int i = 0; i < urls.length; i++) {
			DtcpUrlEntry entry = new DtcpUrlEntry();
			entry.url = urls[i];
			entry.bitrate = Integer.parseInt(birates[i]);
			dtcpEntries.add(entry);
		}
		// Subtracting d1 from d2 sorts in descending order. Comparing an entry at 2000 with one at
		// 8000 yields 6000, which is greater than 0, so the 8000 entry comes first.
		Collections.sort(dtcpEntries, new Comparator() {
			// DTCP-IP URLリストをビットレート順にソート
			@Override
			public int compare(Object d1, Object d2) {
				return compareByBitrate((DtcpUrlEntry) d1, (DtcpUrlEntry) d2);
			}
			public int compareByBitrate(DtcpUrlEntry d1, DtcpUrlEntry d2) {
				return d2.bitrate - d1.bitrate;
			}
		});
	}
	
	public int getCopyQuality() {
		return copyQuality;
	}
	
	public void setCopyQuality(int value) {
		this.copyQuality = value;
	}


	
	@Override
	public boolean fromCursor(Cursor cursor) {
		// The parent's columns are read first. If that fails, no extra column is read and false is
		// returned.
		boolean ok = super.fromCursor(cursor);
		if (ok) {
			try {
				int index = -1;
				index = cursor.getColumnIndex("contentUri");
				if (index != -1) {
					setContentUri(cursor.getString(index));
				}
				
				index = cursor.getColumnIndex("resumeOffset");
				if (index != -1) {
					setResumeOffset(cursor.getLong(index));
				}
				
				index = cursor.getColumnIndex("serviceId");
				if (index != -1) {
					setServiceId(cursor.getInt(index));
				}
				
				index = cursor.getColumnIndex("channelName");
				if (index != -1) {
					setChannelName(cursor.getString(index));
				}

				index = cursor.getColumnIndex("channelNr");
				if (index != -1) {
					setChannelNr(cursor.getInt(index));
				}

				index = cursor.getColumnIndex("description");
				if (index != -1) {
					setDescription(cursor.getString(index));
				}
				
				index = cursor.getColumnIndex("longDescription");
				if (index != -1) {
					setLongDescription(cursor.getString(index));
				}

				index = cursor.getColumnIndex("creationTime");
				if (index != -1) {
					setCreationTime(cursor.getInt(index));
				}

				index = cursor.getColumnIndex("startOffset");
				if (index != -1) {
					setStartOffset(cursor.getLong(index));
				}
				
				// The DTCP lists are applied only when both columns exist, because setDtcpLists
				// pairs the two lists element by element.
				index = cursor.getColumnIndex("dtcpUrlList");
				if (index != -1) {
					int index2 = cursor.getColumnIndex("dtcpBitrateList");
					if (index2 != -1) {
						setDtcpLists(cursor.getString(index), cursor.getString(index2));						
					}
				}
				
				index = cursor.getColumnIndex("copyQuality");
				if (index != -1) {
					setCopyQuality(cursor.getInt(index));
				}
				
				return true;
			} catch (Exception e) {
				// Any exception while reading, such as parseInt rejecting a bitrate, makes the
				// result false. Fields set before the failure keep their new values.
				ok = false;
			}
		}
		return ok;
	}
	
	public RecordContentInfo toRecordContentInfo() {
		RecordContentInfo info = new RecordContentInfo();
		info.SetRecordContentId(getObjectId());
		info.SetLabel(getLabel());
		info.SetResumeOffset(getResumeOffset());
		info.SetViewingState(getViewingState());
		// Protection is sent as an int flag: 1 when protected, 0 otherwise.
		info.SetProtection(isProtected() ? 1 : 0);
		return info;
	}
	
	/**
	 * One stream URL with the integer bitrate parsed from the same position of the bitrate list.
	 */
	public class DtcpUrlEntry {
		public String url;
		public int bitrate;
	}
}
