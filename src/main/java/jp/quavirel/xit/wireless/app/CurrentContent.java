/*
 * Holds in static fields the recorded content being played (current) and an optional second one
 * being shown (preview), plus flags for readiness, source and external start. loadCurrent and
 * loadPreview fill them from RecordedContentQuery or ContentDao. The plain getters read current,
 * while the getDisplay getters prefer preview and fall back to current. Offsets are kept in 90 kHz
 * units, and the converters here turn them into milliseconds or seconds.
 */
package jp.quavirel.xit.wireless.app;

import android.content.Context;

import jp.co.quavirel.AirTunerService.RecContentInfo;

public class CurrentContent {
	private static RecordedContent current;
	private static RecordedContent preview;
	private static boolean ready;
	private static boolean alternateSource;
	/**
	 * -1 means no override; any value of 0 or more replaces the stored resume offset in
	 * getStartTime.
	 */
	private static long resumeOverride = -1;

	/**
	 * Returns current's content URI, or null when nothing is loaded.
	 */
	public static String getTitle() {
		if (current == null) {
			return null;
		}
		return current.getContentUri();
	}

	public static int getRank() {
		if (current == null) {
			return 0;
		}
		return current.getServiceId();
	}

	/**
	 * Returns current's title.
	 */
	public static String getDescription() {
		if (current == null) {
			return null;
		}
		return current.getTitle();
	}

	/**
	 * Returns current's description.
	 */
	public static String getUri() {
		if (current == null) {
			return null;
		}
		return current.getDescription();
	}

	/**
	 * Returns current's long description.
	 */
	public static String getImageUrl() {
		if (current == null) {
			return null;
		}
		return current.getLongDescription();
	}

	/**
	 * Returns current's object id, the same value as getObjectId.
	 */
	public static String getChannelId() {
		if (current == null) {
			return null;
		}
		return current.getObjectId();
	}

	public static void setResumeOffset(long resumeOffset) {
		// Converts milliseconds to 90 kHz units, so 1000 becomes 90000. A negative argument stays
		// negative, and getStartTime treats that as no override.
		resumeOverride = resumeOffset * 90;
	}

	/**
	 * Returns 0 when no content is loaded, otherwise the override when it is set, otherwise
	 * current's stored resume offset, in 90 kHz units.
	 */
	public static long getStartTime() {
		if (current == null)
			return 0;
		if (resumeOverride >= 0)
			return resumeOverride;
		return current.getResumeOffset();
	}

	public static long getPlaybackPosition() {
		if (current == null) {
			return 0;
		}
		// Both offsets are in 90 kHz units; the result is in seconds. For example, a start offset
		// of 180000 subtracts 2.
		return current.getResumeOffset() / 90000L
				- current.getStartOffset() / 90000L;
	}

	public static int getViewingState() {
		if (current == null) {
			// With nothing loaded this reports the unplayed value, yet isUnplayed answers false in
			// that case because it checks current first.
			return RecContentInfo.ViewingStateT.VS_UNPLAYED.toValue();
		}
		return current.getViewingState();
	}

	public static boolean isUnplayed() {
		if (current == null) {
			return false;
		}
		return (getViewingState() == RecContentInfo.ViewingStateT.VS_UNPLAYED
				.toValue());
	}

	public static int getProtection() {
		if (current == null) {
			return 0;
		}
		// Returns 1 for protected content, and 0 otherwise or when nothing is loaded.
		return current.isProtected() ? 0x01 : 0x00;
	}

	public static int getGenre() {
		if (current == null) {
			return 0;
		}
		return current.getGenre();
	}

	public static String getLabel() {
		if (current == null) {
			return null;
		}
		return current.getLabel();
	}

	public static int getDuration() {
		if (current == null) {
			return 0;
		}
		return current.getDuration();
	}

	public static boolean isPlayable() {
		if (current == null) {
			return false;
		}
		// Counts as playable exactly when current's isRecording() is true.
		return current.isRecording();
	}

	public static boolean loadCurrent(Context context, String objectId,
			boolean all) {
		// Loading new content drops the preview and any resume override, so neither carries over
		// to the next item. The all flag picks RecordedContentQuery over
		// ContentDao.findContentById.
		preview = null;
		resumeOverride = -1;
		if (all) {
			current = RecordedContentQuery.getContentInfo(context, objectId);
		} else {
			current = ContentDao.findContentById(context, objectId);
		}
		return current != null;
	}

	public static long toAbsoluteTime(long relative) {
		if (current == null)
			return 0;
		// Turns milliseconds relative to the content start into absolute milliseconds. With a
		// start offset of 180000 (2000 ms), a relative 500 gives 2500.
		return relative + current.getStartOffset() / 90L;
	}

	public static long toRelativeTime(long absolute) {
		if (current == null)
			return 0;

		// Reverse of toAbsoluteTime, clamped at 0. With a start offset of 180000, an absolute 1500
		// gives -500, so the method returns 0.
		long relative = absolute - current.getStartOffset() / 90L;

		if (relative < 0)
			relative = 0;

		return relative;
	}

	public static boolean loadPreview(Context context, String objectId) {
		// A null id clears the preview and still counts as success, so the getDisplay getters fall
		// back to current.
		if (objectId == null) {
			preview = null;
			return true;
		}
		// The source here follows alternateSource, while loadCurrent is steered by its own all
		// argument.
		if (isAlternateSource()) {
			preview = RecordedContentQuery.getContentInfo(context, objectId);
		} else {
			preview = ContentDao.findContentById(context, objectId);
		}
		return preview != null;
	}

	public static String getDisplayName() {
		if (preview != null) {
			return preview.getTitle();
		}
		if (current == null) {
			return null;
		}
		return current.getTitle();
	}

	public static String getDisplayLabel() {
		if (preview != null) {
			return preview.getChannelName();
		}
		if (current == null) {
			return null;
		}
		return current.getChannelName();
	}

	public static String getDisplayUri() {
		if (preview != null) {
			return preview.getObjectId();
		}
		if (current == null) {
			return null;
		}
		return current.getObjectId();
	}

	public static String getDisplayTitle() {
		if (preview != null) {
			return preview.getContentUri();
		}
		if (current == null) {
			return null;
		}
		return current.getContentUri();
	}

	/** The channel table id of the shown content (ATChannelInsertView looks the logo up by it). */
	public static String getDisplayGenre() {
		if (preview != null) {
			return preview.getChannelTableId();
		}
		if (current == null) {
			return null;
		}
		return current.getChannelTableId();
	}

	public static int getDisplayState() {
		if (preview != null) {
			return preview.getServiceId();
		}
		if (current == null) {
			return -1;
		}
		return current.getServiceId();
	}

	/**
	 * Returns the broadcast type, or -1 when neither preview nor current is loaded.
	 */
	public static int getDisplayTableId() {
		if (preview != null) {
			return preview.getBroadcastType();
		}
		if (current == null) {
			return -1;
		}
		return current.getBroadcastType();
	}

	public static boolean hasPreview() {
		return (preview != null);
	}

	public static boolean isAlternateSource() {
		return alternateSource;
	}

	public static void setAlternateSource(boolean alternateSource) {
		CurrentContent.alternateSource = alternateSource;
	}

	public static int getDisplayRating() {
		if (preview != null) {
			return preview.getCopyQuality();
		}
		if (current == null) {
			return 0;
		}
		return current.getCopyQuality();
	}

	/** Set when playback was started by the remote side (remote play control). */
	private static boolean startedExternally;

	public static void setStartedExternally(boolean value) {
		startedExternally = value;
	}

	public static boolean isStartedExternally() {
		return startedExternally;
	}

	public static String getObjectId() {
		if (current == null) {
			return null;
		}
		return current.getObjectId();
	}

	public static int getCreationTime() {
		if (current == null) {
			return 0;
		}
		return current.getCreationTime();
	}

	/** True while the current content is still being recorded. */
	public static boolean isChasing() {
		return current != null && current.isRecordingFlag();
	}

	/** True when the current content is a recording on the tuner's disk (not the alternate source). */
	public static boolean isRecorded() {
		return current != null && !alternateSource;
	}

	public static boolean isReady() {
		return ready;
	}

	public static void setReady(boolean ready) {
		CurrentContent.ready = ready;
	}

	public static void clear(String objectId) {
		// Clears both contents and the override; ready, alternateSource and startedExternally keep
		// their values.
		resumeOverride = -1;
		current = null;
		preview = null;
	}
}
