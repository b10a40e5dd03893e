/*
 * Read-only form of an automatic display message: what to do with it, where to place it and its
 * text, with getters only and no assignments after the initializers.
 */
package jp.co.quavirel.AirTunerService;

/**
 * Automatic display message (superimpose) as the tuner library reports it.
 */
public class AutoMessageInfo {
	public enum DisplayAction {
		ERASABLE_DISPLAY,
		ERASE,
		FORCED_DISPLAY,
	}

	public enum HorizontalPosition {
		H_CENTER,
		H_LEFT,
		H_RIGHT,
		H_NONE,
	}

	public enum VerticalPosition {
		V_BOTTOM,
		V_CENTER,
		V_TOP,
		V_NONE,
	}

	/**
	 * Defaults describe an erase with no position and an empty, non-null message.
	 */
	private DisplayAction DisplayAction_ = DisplayAction.ERASE;
	private HorizontalPosition HorizontalPosition_ = HorizontalPosition.H_NONE;
	private VerticalPosition VerticalPosition_ = VerticalPosition.V_NONE;
	private String Message_ = "";

	public DisplayAction getDisplayAction() {
		return DisplayAction_;
	}

	public HorizontalPosition getHorizontalPosition() {
		return HorizontalPosition_;
	}

	public VerticalPosition getVerticalPosition() {
		return VerticalPosition_;
	}

	public String getMessage() {
		return Message_;
	}
}
