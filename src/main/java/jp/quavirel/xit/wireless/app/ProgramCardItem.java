package jp.quavirel.xit.wireless.app;

/**
 * One channel card of the flick cards (ATChannelFlickCardView, ProgramCardAdapter,
 * ProgramListAdapter3): the channel, its current program and its next program.
 */
public class ProgramCardItem {
    public String channelId;
    public String channelName;
    public int broadcastType;
    public int remoteProhibit;

    public int serviceId;
    public int eventId;
    public boolean eventShared;
    public int sharedEventId;
    public int sharedServiceId;
    public String title;
    public String description;
    public String genre;
    public String timeText;
    public int startTime;
    public int endTime;
    /** 0 = nothing loaded, 1 = current program loaded, 2 = next program loaded too. */
    public int loadState;

    public int nextEventId;
    public int nextServiceId;
    public boolean nextEventShared;
    public int nextSharedEventId;
    public int nextSharedServiceId;
    public String nextTitle;
    public String nextTimeText;

    /** Clears the program data before a reload; the channel stays. */
    public void reset() {
        serviceId = 0;
        eventId = 0;
        eventShared = false;
        sharedEventId = 0;
        sharedServiceId = 0;
        title = null;
        description = null;
        genre = null;
        timeText = null;
        startTime = 0;
        endTime = 0;
        loadState = 0;
        nextEventId = 0;
        nextServiceId = 0;
        nextEventShared = false;
        nextSharedEventId = 0;
        nextSharedServiceId = 0;
        nextTitle = null;
        nextTimeText = null;
    }
}
