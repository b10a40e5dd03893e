// Host piece for Robolectric (no product code): Robolectric's built-in ShadowAbsSpinner calls the
// OnItemSelectedListener inside every setSelection, even for the position already selected. On a
// device the listener runs only when the selection changed, so two spinners that mirror each other's
// selection (the copy confirm screen's sort spinners in the action bar and in the action mode) would
// call each other without end. On a device a listener never runs inside setSelection (it runs at the
// spinner's next layout, once the selection changed), so a spinner set from within such a listener to
// the position it was last set to (or shows) tells no one; this shadow does nothing then, as the
// framework does. Other calls keep Robolectric's behaviour (the framework's setSelection, then the
// listener).
package jp.quavirel.host;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(AbsSpinner.class)
public class ShadowSpinnerOnChange extends ShadowAbsSpinner {
    /** A listener called by a setSelection is running (the app runs its spinners on the main thread). */
    private static boolean inListener;

    @RealObject
    private AbsSpinner spinner;
    /** The position this spinner was last set to, null before the first setSelection. */
    private Integer asked;

    @Implementation
    @Override
    protected void setSelection(int position) {
        if (inListener && position == (asked != null ? asked : spinner.getSelectedItemPosition())) {
            return;
        }
        asked = position;
        reflector(AbsSpinnerReflector.class, spinner).setSelection(position); // the framework's own
        boolean outer = !inListener;
        inListener = true;
        try {
            super.setSelection(position); // Robolectric's: the listener
        } finally {
            inListener = !outer;
        }
    }

    @ForType(AbsSpinner.class)
    interface AbsSpinnerReflector {
        @Direct
        void setSelection(int position);
    }
}
