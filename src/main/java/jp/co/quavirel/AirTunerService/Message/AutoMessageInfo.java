/*
 * Parcelable automatic display message made of a display type, horizontal and vertical placement,
 * and text. Setters and getters touch the four fields directly. writeToParcel sends the three
 * enums as ordinals followed by the text, and the Parcel constructor, reached through CREATOR,
 * reads them back in that same order.
 */
package jp.co.quavirel.AirTunerService.Message;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Automatic display message (superimpose) for the screen; travels under the key "AutoMessageInfo".
 */
public class AutoMessageInfo implements Parcelable {

    public enum DisplayType {
        ERASABLE_DISPLEY,
        ERASE_DIRECTION,
        FORCED_DISPLAY,
    }

    public enum HorizontalPosition {
        CENTER,
        LEFT,
        RIGHT,
        NO_DIRECTION,
    }

    public enum VerticalPosition {
        BOTTOM,
        CENTER,
        TOP,
        NO_DIRECTION,
    }

    /**
     * A new instance means an erase with no position and empty text, not null.
     */
    private DisplayType mDisplayType = DisplayType.ERASE_DIRECTION;
    private HorizontalPosition mHorizontalPosition = HorizontalPosition.NO_DIRECTION;
    private VerticalPosition mVerticalPosition = VerticalPosition.NO_DIRECTION;
    private String mText = "";

    public AutoMessageInfo() {
    }

    public void SetDisplayType(DisplayType type) { mDisplayType = type; }
    public DisplayType GetDisplayType() { return mDisplayType; }
    public void SetHorizontalPosition(HorizontalPosition position) { mHorizontalPosition = position; }
    public HorizontalPosition GetHorizontalPosition() { return mHorizontalPosition; }
    public void SetVerticalPosition(VerticalPosition position) { mVerticalPosition = position; }
    public VerticalPosition GetVerticalPosition() { return mVerticalPosition; }
    public void SetText(String text) { mText = text; }
    public String GetText() { return mText; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Ordinals travel, not names, so reordering or inserting enum constants changes what a
        // received value means on the other side.
        dest.writeInt(mDisplayType.ordinal());
        dest.writeInt(mHorizontalPosition.ordinal());
        dest.writeInt(mVerticalPosition.ordinal());
        dest.writeString(mText);
    }

    public static final Parcelable.Creator<AutoMessageInfo> CREATOR = new Creator<AutoMessageInfo>() {
        public AutoMessageInfo createFromParcel(Parcel in) {
            return new AutoMessageInfo(in);
        }

        public AutoMessageInfo[] newArray(int size) {
            return new AutoMessageInfo[size];
        }
    };

    public AutoMessageInfo(Parcel in) {
        // values()[ordinal] throws ArrayIndexOutOfBoundsException when a read int is outside the
        // enum, for example 4 for DisplayType.
        mDisplayType = DisplayType.values()[in.readInt()];
        mHorizontalPosition = HorizontalPosition.values()[in.readInt()];
        mVerticalPosition = VerticalPosition.values()[in.readInt()];
        // A null text written by writeString comes back as null here, replacing the empty-string
        // default.
        mText = in.readString();
    }
}
