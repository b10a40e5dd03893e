/*
 * Holds one broadcast event's data: identifiers, times, descriptions, genres, status flags and a
 * reference event, plus a link to its WebSocketService. Most members are plain setters and getters
 * over the fields at the end of the class. setLongDescription parses a long description into two
 * parallel arrays, one of item names and one of item texts, which the two getExtendedItemInfo
 * getters return. Those arrays stay null until a parse yields at least one name and text pair.
 */
package jp.co.quavirel.AirTunerService;

import java.util.ArrayList;
import java.util.List;

/**
 * Program (event) information.
 */
public class WebSocketProgram {

    public void setObjectId(long objectId) {
        this.ObjectId_ = objectId;
    }

    public long getObjectId() {
        return this.ObjectId_;
    }

    public void setServiceInfo(WebSocketService serviceInfo) {
        this.ServiceInfo_ = serviceInfo;
    }

    public WebSocketService getServiceInfo() {
        return this.ServiceInfo_;
    }

    public void setEventName(String eventName) {
        this.EventName_ = eventName;
    }

    public String getEventName() {
        return this.EventName_;
    }

    public void setStartDate(long startDate) {
        this.StartDate_ = startDate;
    }

    public long getStartDate() {
        return this.StartDate_;
    }

    public void setEndDate(long endDate) {
        this.EndDate_ = endDate;
    }

    public long getEndDate() {
        return this.EndDate_;
    }

    public void setEventDescription(String eventDescription) {
        this.EventDescription_ = eventDescription;
    }

    public String getEventDescription() {
        return this.EventDescription_;
    }

    /**
     * Returns the field array itself, not a copy, typed as Object[]; entry i pairs with entry i of
     * getExtendedItemInfoExtendedTexts.
     */
    public Object[] getExtendedItemInfoItemNames() {
        return this.ExtendedItemInfoItemNames_;
    }

    /**
     * Returns the same array that setLongDescription filled; when non-null it has the same length
     * as the name array.
     */
    public Object[] getExtendedItemInfoExtendedTexts() {
        return this.ExtendedItemInfoExtendedTexts_;
    }

    /**
     * Splits the text into sections whose header sits between a "\r\n\r\n***" lead and a "***\r\n"
     * trail, and whose body runs to the next lead or the end. Text before the first lead is
     * dropped. Example: "intro\r\n\r\n***Cast***\r\nA, B" gives names ["Cast"] and texts ["A, B"].
     * A null argument throws inside the try and is swallowed, leaving both arrays as they were.
     */
    public void setLongDescription(String eventLongDescription) {
        try {
            // Collects pieces in order: the leading text, then alternating header and body
            // strings.
            List<String> itemList = new ArrayList<String>();
            String etcTextStr = eventLongDescription;
            // An empty input skips the loop, so the list stays empty and the arrays keep their
            // previous values.
            while (!etcTextStr.isEmpty()) {
                // Check leading
                int leadIndex = etcTextStr.indexOf("\r\n\r\n***");
                // With no further lead, the rest is the last body, or the whole text if no header
                // was found.
                if (0 > leadIndex) {
                    itemList.add(etcTextStr);
                    break;
                }
                String itemNameStr = etcTextStr.substring(0, leadIndex);
                itemList.add(itemNameStr);

                // Re-create extra text
                etcTextStr = etcTextStr.substring(leadIndex + 7/* 7 is "\r\n\r\n***".length */);
                // Check trailing
                int trailIndex = etcTextStr.indexOf("***\r\n");
                // A lead with no closing trail ends parsing, and the text after that lead is
                // discarded.
                if (0 > trailIndex) {
                    break;
                }
                // extTextStr has length trailIndex, so skipping its length plus 5 lands just past
                // the trail.
                String extTextStr = etcTextStr.substring(0, trailIndex);
                itemList.add(extTextStr);

                // Re-create extra text
                etcTextStr = etcTextStr.substring(extTextStr.length() + 5/* 5
                                                                            * is
                                                                            * "***\r\n"
                                                                            * .
                                                                            * length
                                                                            */);
            }
            // Removes the text before the first header so the list starts with a header. In the
            // example, [intro, Cast, "A, B"] becomes [Cast, "A, B"].
            if (itemList.size() > 0) {
                itemList.remove(0);
            }
            // Integer division drops an unpaired last element; with zero pairs the old arrays are
            // not cleared.
            int itemCount = itemList.size() / 2;
            if (itemCount > 0) {
                this.ExtendedItemInfoItemNames_ = new String[itemCount];
                this.ExtendedItemInfoExtendedTexts_ = new String[itemCount];
                for (int index = 0; index < itemCount; index++) {
                    this.ExtendedItemInfoItemNames_[index] = itemList.get(index * 2);
                    this.ExtendedItemInfoExtendedTexts_[index] = itemList.get(index * 2 + 1);
                }
            }
        } catch (Exception e2) {
            // The exception is not reported to the caller.
            return;
        }
    }

    public void setGenre1(int genre1) {
        this.Genre1_ = genre1;
    }

    public int getGenre1() {
        return this.Genre1_;
    }

    public void setGenre2(int genre2) {
        this.Genre2_ = genre2;
    }

    public int getGenre2() {
        return this.Genre2_;
    }

    public void setGenre3(int genre3) {
        this.Genre3_ = genre3;
    }

    public int getGenre3() {
        return this.Genre3_;
    }

    public void setRecording(boolean recording) {
        this.Recording_ = recording;
    }

    public boolean getRecording() {
        return this.Recording_;
    }

    public void setPreviewing(boolean previewing) {
        this.Previewing_ = previewing;
    }

    public boolean getPreviewing() {
        return this.Previewing_;
    }

    public void setFreeCA(boolean freeca) {
        this.FreeCA_ = freeca;
    }

    public boolean getFreeCA() {
        return this.FreeCA_;
    }

    public void setRegisterTime(long registerTime) {
        this.RegisterTime_ = registerTime;
    }

    public long getRegisterTime() {
        return this.RegisterTime_;
    }
    
    public void setParentalRate(int parentalRate) {
        this.ParentalRate_ = parentalRate;
    }

    public int getParentalRate() {
        return this.ParentalRate_;
    }

    public void setRecommend(boolean recommend) {
        this.Recommend_ = recommend;
    }

    public boolean getRecommend() {
        return this.Recommend_;
    }

    public void setServiceId(int serviceId) {
        this.ServiceId_ = serviceId;
    }

    public int getServiceId() {
        return this.ServiceId_;
    }

    public void setEventId(int eventId) {
        this.EventId_ = eventId;
    }

    public int getEventId() {
        return this.EventId_;
    }

    public void setReferEventFlag(boolean referEventFlag) {
        this.referEventFlag_ = referEventFlag;
    }

    public boolean getReferEventFlag() {
        return this.referEventFlag_;
    }

    public void setReferServiceId(int serviceId) {
        this.referServiceId_ = serviceId;
    }

    public int getReferServiceId() {
        return this.referServiceId_;
    }

    public void setReferEventId(int eventId) {
        this.referEventId_ = eventId;
    }

    public int getReferEventId() {
        return this.referEventId_;
    }

    public void setChannelTableID(String channelTableID) {
        this.ChannelTableID_ = channelTableID;
    }

    public String getChannelTableID() {
        return this.ChannelTableID_;
    }

    private long ObjectId_;
    private WebSocketService ServiceInfo_;
    private String EventName_;
    private long StartDate_;
    private long EndDate_;
    private String EventDescription_;
    /**
     * Null until setLongDescription finds a pair; the two arrays are only assigned together and
     * with equal lengths.
     */
    private String[] ExtendedItemInfoItemNames_ = null;
    private String[] ExtendedItemInfoExtendedTexts_ = null;
    /**
     * Genre codes stay 0 when never set.
     */
    private int Genre1_ = 0;
    private int Genre2_ = 0;
    private int Genre3_ = 0;
    private boolean Recording_;
    private boolean Previewing_;
    private boolean FreeCA_;
    private long RegisterTime_;
    private int ParentalRate_;
    private boolean Recommend_;
    private int ServiceId_;
    private int EventId_;
    private boolean referEventFlag_;
    private int referServiceId_;
    private int referEventId_;
    private String ChannelTableID_;
}
