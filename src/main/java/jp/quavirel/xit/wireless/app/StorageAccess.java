/*
 * Checks and records persisted write access to a document tree that the user picked through the
 * storage access framework. persistPickedDirectory keeps the grant only when the picked tree's
 * name matches the name of the external SD card root. hasPersistedAccess then reports true once
 * any persisted URI is writable.
 */
package jp.quavirel.xit.wireless.app;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.util.List;

import jp.quavirel.log.AppLog;
import jp.quavirel.stationtv.util.SdCardUtility;

public class StorageAccess {
    private static final String tag = StorageAccess.class.getSimpleName() + " ";

    @TargetApi(19)
    public static boolean hasPersistedAccess(Context context) {

        // Below API 21 the check is skipped and access is reported as granted.
        if (Build.VERSION.SDK_INT < 21) {
            return true;
        }

        List<UriPermission> list = context.getContentResolver().getPersistedUriPermissions
                ();
        // Each persisted URI is opened as a tree, and the first writable one is enough to return
        // true.
        if (!list.isEmpty()) {
            for (UriPermission p : list) {
                Uri uri = p.getUri();

                DocumentFile d = DocumentFile.fromTreeUri(context, uri);
                if (d != null && d.canWrite()) return true;
            }
        }

        return false;
    }

    @TargetApi(19)
    public static void persistPickedDirectory( Context context, Intent intent ) {

        if (Build.VERSION.SDK_INT < 21) {
            return;
        }

        // Only mode 9 persists the grant; other modes return without taking it.
        if (!DeviceModeConfig.isMode9()) {
            return;
        }

        Uri uri = intent.getData();

        DocumentFile d = DocumentFile.fromTreeUri(context, uri);
        String sdcardDirName = SdCardUtility.getCanonicalPath2( SdCardUtility.getExternalSdCardPath() );
        DocumentFile sdcard = DocumentFile.fromFile(new File( sdcardDirName ));

        String dirName0 = (sdcard != null)? sdcard.getName(): "";
        String dirName1 = (d != null)? d.getName(): "";

        AppLog.debug( tag + "sdcardDirName:" + dirName0 + " pickedDirName:" + dirName1 );

        // Names are compared exactly, case included, and an empty SD card name never matches, so
        // an unresolved SD path takes no grant.
        if (!dirName0.isEmpty() && dirName0.equals(dirName1) ) {	//小文字大文字区別する
            //外部ストレージのルートフォルダが指定された
            context.getContentResolver().takePersistableUriPermission( uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION );
        }
    }
}
