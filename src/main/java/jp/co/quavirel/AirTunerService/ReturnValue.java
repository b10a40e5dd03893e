package jp.co.quavirel.AirTunerService;

/**
 * Result of a native call: an error code (0 = success) and the object, object array or string
 * the call produced.
 */
public class ReturnValue {
	private int error_ = 0;
	private Object object_ = null;
	private Object[] objectArray_ = null;
	private String string_ = null;

	public ReturnValue() {
	}

	public int getError() {
		return error_;
	}

	public void setError(int error) {
		error_ = error;
	}

	public Object getObject() {
		return object_;
	}

	/**
	 * The array keeps the element type it was created with (for example ChannelInfo[]).
	 */
	@SuppressWarnings("unchecked")
	public <T> T[] getObjectArray() {
		return (T[]) objectArray_;
	}

	public void setObjectArray(Object[] objectArray) {
		objectArray_ = objectArray;
	}

	public String getString() {
		return string_;
	}
}
