/*
 * Carries one program event record as a mutable bean: identifiers, title, service, genres,
 * scheduled times, descriptions, component and CA fields, reservation ids, a copy count, a
 * next-event id and a shared-event reference. Every setter stores its argument unchanged and every
 * getter returns the stored value. The one exception is addLongDescription, which appends to the
 * long description so that text arriving in several pieces can be built up in order. The class
 * checks no relation between fields, such as the genre count against the three genre slots, or the
 * start time against the end time.
 */
package jp.co.quavirel.AirTunerService;

public class EventInfo {
    /**
     * Id_, Service_ and NextId_ start at -1 while the other ints start at 0, so a freshly built
     * object reports -1 for its id, its service and its next event until those setters run.
     */
    private int Id_ = -1;
    private String Title_;
    private int Service_ = -1;
    private String ChannelTableID_;
    /**
     * Nothing ties GenreCount_ to Genre1_ through Genre3_. Callers decide how many of the three
     * slots carry data, and slots that are never set keep 0.
     */
    private int GenreCount_ = 0;
    private int Genre1_ = 0;
    private int Genre2_ = 0;
    private int Genre3_ = 0;
    private int ScheduledStartTime_ = 0;
    private int ScheduledEndTime_ = 0;
    private String Description_;
    private String LongDescription_;
    private int Rating_ = 0;
    private int VideoComponentType_ = 0;
    private int AudioComponentType_ = 0;
    private int CaptionInfo_ = 0;
    private int CaProgramInfo_ = 0;
    private int CaProgramInfoAvailable_ = 0;
    private int RecReservationID_ = 0;
    private int LiveReservationID_ = 0;
    private int CopyCount_ = 0;
    private int NextId_ = -1;
    /**
     * hasShareEvent_ starts false, and referServiceId_ and referEventId_ start at 0. All three are
     * set by separate calls and nothing keeps them consistent, so the flag alone does not show
     * that the reference pair was filled in.
     */
    private boolean hasShareEvent_;
    private int referServiceId_;
    private int referEventId_;

    public void setId(int Id) {
        Id_ = Id;
    }

    public int getId() {
        return Id_;
    }

    public void setTitle(String Title) {
        Title_ = Title;
    }

    public String getTitle() {
        return Title_;
    }

    public void setService(int Service) {
        Service_ = Service;
    }

    public int getService() {
        return Service_;
    }

    public void setChannelTableID(String ChannelTableID) {
        ChannelTableID_ = ChannelTableID;
    }

    public String getChannelTableID() {
        return ChannelTableID_;
    }

    public void setGenreCount(int GenreCount) {
        GenreCount_ = GenreCount;
    }

    public int getGenreCount() {
        return GenreCount_;
    }

    public void setGenre1(int Genre) {
        Genre1_ = Genre;
    }

    public int getGenre1() {
        return Genre1_;
    }

    public void setGenre2(int Genre) {
        Genre2_ = Genre;
    }

    public int getGenre2() {
        return Genre2_;
    }

    public void setGenre3(int Genre) {
        Genre3_ = Genre;
    }

    public int getGenre3() {
        return Genre3_;
    }

    public void setScheduledStartTime(int ScheduledStartTime) {
        ScheduledStartTime_ = ScheduledStartTime;
    }

    public int getScheduledStartTime() {
        return ScheduledStartTime_;
    }

    public void setScheduledEndTime(int ScheduledEndTime) {
        ScheduledEndTime_ = ScheduledEndTime;
    }

    public int getScheduledEndTime() {
        return ScheduledEndTime_;
    }

    public void setDescription(String Description) {
        Description_ = Description;
    }

    public String getDescription() {
        return Description_;
    }

    public void setLongDescription(String LongDescription) {
        LongDescription_ = LongDescription;
    }

    public String getLongDescription() {
        return LongDescription_;
    }

    /**
     * Appends Item to the stored long description. When nothing is stored yet, Item becomes the
     * value; otherwise the result is the old text followed by Item, so "First part." then "
     * Second." gives "First part. Second.". A null Item with existing text makes String.concat
     * throw NullPointerException. A null Item with no stored text leaves the value null.
     */
    public void addLongDescription(String Item) {
        String tmpItem = LongDescription_;
        if (tmpItem == null) {
            LongDescription_ = Item;
        } else {
            LongDescription_ = tmpItem.concat(Item);
        }
    }

    public void setRating(int Rating) {
        Rating_ = Rating;
    }

    public int getRating() {
        return Rating_;
    }

    public void setVideoComponentType(int VideoComponentType) {
        VideoComponentType_ = VideoComponentType;
    }

    public int getVideoComponentType() {
        return VideoComponentType_;
    }

    public void setAudioComponentType(int AudioComponentType) {
        AudioComponentType_ = AudioComponentType;
    }

    public int getAudioComponentType() {
        return AudioComponentType_;
    }

    public void setCaptionInfo(int CaptionInfo) {
        CaptionInfo_ = CaptionInfo;
    }

    public int getCaptionInfo() {
        return CaptionInfo_;
    }

    public void setCaProgramInfo(int CaProgramInfo) {
        CaProgramInfo_ = CaProgramInfo;
    }

    public int getCaProgramInfo() {
        return CaProgramInfo_;
    }

    public void setCaProgramInfoAvailable(int CaProgramInfoAvailable) {
        CaProgramInfoAvailable_ = CaProgramInfoAvailable;
    }

    public int getCaProgramInfoAvailable() {
        return CaProgramInfoAvailable_;
    }

    public void setRecReservationID(int RecReservationID) {
        RecReservationID_ = RecReservationID;
    }

    public int getRecReservationID() {
        return RecReservationID_;
    }

    public void setLiveReservationID(int LiveReservationID) {
        LiveReservationID_ = LiveReservationID;
    }

    public int getLiveReservationID() {
        return LiveReservationID_;
    }

    public void setCopyCount(int CopyCount) {
        CopyCount_ = CopyCount;
    }

    public int getCopyCount() {
        return CopyCount_;
    }

    public void setNextId(int NextId) {
        NextId_ = NextId;
    }

    public int getNextId() {
        return NextId_;
    }

    public void setHasShareEvent(boolean hasShareEvent) {
        hasShareEvent_ = hasShareEvent;
    }

    public boolean getHasShareEvent() {
        return hasShareEvent_;
    }

    public void setReferServiceId(int referServiceId) {
        referServiceId_ = referServiceId;
    }

    public int getReferServiceId() {
        return referServiceId_;
    }

    public void setReferEventId(int referEventId) {
        referEventId_ = referEventId;
    }

    public int getReferEventId() {
        return referEventId_;
    }

}
