// Host piece for Robolectric (no product code): Robolectric's built-in ShadowAbsSpinner calls the
// OnItemSelectedListener inside every setSelection, even for the position already selected. On a
// device the listener runs only when the selection changed, so two spinners that mirror each other's
// selection (the copy confirm screen's sort spinners in the action bar and in the action mode) would
// call each other without end. This shadow keeps Robolectric's behaviour for a change and does nothing
// for the position already selected, as the framework does.
package jp.quavirel.host;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;

@Implements(AbsSpinner.class)
public class ShadowSpinnerOnChange extends ShadowAbsSpinner {
    @RealObject
    private AbsSpinner spinner;

    @Implementation
    @Override
    protected void setSelection(int position) {
        if (spinner.getAdapter() == null || spinner.getSelectedItemPosition() != position) {
            super.setSelection(position);
        }
    }
}
