/*
 * Adds landscape layout tweaks on top of SettingsPreferences. onCreate copies the rotation and
 * orientation extras of the launching intent into its own static fields. When the stored
 * orientation is landscape, it removes the side margins of the framework's header list and
 * preference frame. showBreadCrumbs sets the breadcrumb title text to dark gray on Lollipop and
 * later. Both steps swallow any exception, leaving the default look when a view is missing or of
 * another type.
 */
package jp.quavirel.xit.wireless.app.settings;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.quavirel.stationtv.util.LogHelper;

public final class SettingsPreferencesTab extends SettingsPreferences {

    /**
     * Kept across instances and updated only when the intent carries the matching extra, so an
     * intent without it reuses the last value.
     */
    public static int sRotation2 = -1;
    public static int sOrientation2 = -1;

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        // Runs after super.onCreate so the framework layout with its headers and prefs_frame views
        // already exists.
        super.onCreate(savedInstanceState);

        // Extras are read as Integer objects; a missing key yields null and leaves the stored
        // value unchanged.
        Integer rotation = (Integer)getIntent().getExtras().get("Rotation");
        Integer orientation = (Integer)getIntent().getExtras().get("Orientation");
        LogHelper.logWarn("", "onCreate: rotation = " + rotation +
                ", sRotation = " + sRotation2 + ", orientation = " + orientation +
                ", sOrientation = " + sOrientation2);

        if(rotation != null)
            sRotation2 = rotation;
        if(orientation != null)
            sOrientation2 = orientation;

        if(sOrientation2 == Configuration.ORIENTATION_LANDSCAPE) {
            // Remove the side margins of the header list and the preference frame
            try {
                // Framework ids are looked up by name; 0 means the id does not exist on this
                // platform, and that step is skipped.
                int resId = Resources.getSystem().getIdentifier("headers", "id", "android");
                if( resId != 0 ) {
                    View vHeaders = findViewById(resId);
                    if( vHeaders!= null && vHeaders instanceof LinearLayout ) {
                        LinearLayout heraderList = (LinearLayout)vHeaders;
                        LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams)heraderList.getLayoutParams();
                        // Left and right become 0 while top and bottom are kept. From API 17 the
                        // start and end margins are zeroed too, since they take precedence over
                        // left and right when set.
                        lParams.setMargins(0, lParams.topMargin, 0, lParams.bottomMargin);
                        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
                            lParams.setMarginStart(0);
                            lParams.setMarginEnd(0);
                        }
                        heraderList.setLayoutParams(lParams);
                    }
                }

                resId = Resources.getSystem().getIdentifier("prefs_frame", "id", "android");
                if( resId != 0 ) {
                    View vPrefsFrame = findViewById(resId);
                    if( vPrefsFrame != null && vPrefsFrame instanceof LinearLayout ) {
                        LinearLayout pFrame = (LinearLayout)vPrefsFrame;
                        LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams)pFrame.getLayoutParams();
                        lParams.setMargins(0, lParams.topMargin, 0, lParams.bottomMargin);
                        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
                            lParams.setMarginStart(0);
                            lParams.setMarginEnd(0);
                        }
                        pFrame.setLayoutParams(lParams);
                    }
                }
            } catch( Exception e) {
                // Nothing
            }
        }
    }

    @Override
    public void showBreadCrumbs(
            CharSequence title,
            CharSequence shortTitle)
    {
        try {
            super.showBreadCrumbs(title, shortTitle);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The breadcrumb container is found under android.R.id.title, and its first child
                // is searched again for a title TextView to recolor.
                ViewGroup v_title = (ViewGroup)findViewById(android.R.id.title);
                if(v_title != null) {
                    View breadcrumbs = v_title.getChildAt(0);
                    if(breadcrumbs != null) {
                        TextView parentText = (TextView)breadcrumbs.findViewById(android.R.id.title);
                        if(parentText != null) {
                            parentText.setTextColor(getResources().getColor(android.R.color.darker_gray));
                        }
                    }
                }
            }
        } catch(Exception e) {
            // Nothing
        }
    }
}
