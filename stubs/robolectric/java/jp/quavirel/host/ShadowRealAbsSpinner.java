// Host piece for Robolectric (no product code): Robolectric's built-in ShadowAbsSpinner calls the
// OnItemSelectedListener at once inside every setSelection, even for the position already selected.
// On a device the listener runs only after layout and only when the selection changed, so two spinners
// that mirror each other's selection (the copy screens' sort spinners) would recurse without end. Tests
// of those screens use this shadow instead: the framework's own AbsSpinner code runs unchanged.
package jp.quavirel.host;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAdapterView;

@Implements(AbsSpinner.class)
public class ShadowRealAbsSpinner extends ShadowAdapterView {
}
