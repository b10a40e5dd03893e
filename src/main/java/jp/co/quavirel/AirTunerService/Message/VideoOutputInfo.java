/*
 * Packages an output Surface, three rectangles and a rotation int for passing through a Parcel.
 * Each object field is written with writeValue, which tags it with its type, and read back with
 * readValue using that type's class loader. The rotation follows as a plain int. Fields are set
 * only by the constructors and exposed by getters.
 */
package jp.co.quavirel.AirTunerService.Message;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Surface;

public class VideoOutputInfo implements Parcelable
{
    // フィールド
    private Surface mOutputSurface;
    private Rect mRect;
    private Rect mInputCrop;
    private Rect mOutputCrop;
    private int mRotation;

    //----------------------------------------
    // アクセサ
    //----------------------------------------

    public Surface GetOutputSurface()
	{
        return mOutputSurface;
	}

    public Rect GetRect()
	{
        return mRect;
	}

    public Rect GetInputCrop()
	{
        return mInputCrop;
	}

    public Rect GetOutputCrop()
	{
        return mOutputCrop;
	}

    public int GetRotation()
	{
        return mRotation;
	}

	
    public static final Creator<VideoOutputInfo> CREATOR = new Creator() {
        
        @Override
        public Object createFromParcel(Parcel source) {
            return createInstance(source);
        }
        
        @Override
        public Object[] newArray(int size) {
            return createArray(size);
        }
        
        public VideoOutputInfo createInstance(Parcel source) {
            return new VideoOutputInfo(source);
        }

        public VideoOutputInfo[] createArray(int size) {
            return new VideoOutputInfo[size];
        }
    };
    
    @Override
    public int describeContents() {
       return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flag) {
        // writeValue records a type tag before each object, so a null Surface or Rect is written
        // as null and read back as null.
        dest.writeValue(mOutputSurface);
        dest.writeValue(mRect);
        dest.writeValue(mInputCrop);
        dest.writeValue(mOutputCrop);
        dest.writeInt(mRotation);
    }
    //----------------------------------------
    // コンストラクタ
    //----------------------------------------
    public VideoOutputInfo( final Surface outputSurface, final Rect rect, final Rect inputCrop, final Rect outputCrop, final int rotation) {
        mOutputSurface = outputSurface;
        mRect = rect;
        mInputCrop = inputCrop;
        mOutputCrop = outputCrop;
        mRotation = rotation;
    }

    public VideoOutputInfo(Parcel source) {
        // The class loader of each type lets readValue rebuild the Parcelable. Each cast must
        // match what was written at the same position, or a ClassCastException follows.
        mOutputSurface = (Surface)source.readValue(Surface.class.getClassLoader());
        mRect = (Rect)source.readValue(Rect.class.getClassLoader()); 
        mInputCrop = (Rect)source.readValue(Rect.class.getClassLoader());
        mOutputCrop = (Rect)source.readValue(Rect.class.getClassLoader());
        mRotation = source.readInt();
    }

}
