/*
 * Finds the mount path of a removable SD card by trying a fixed sequence of sources until one
 * yields a candidate. The sources are environment variables, the vold.fstab mount list, known
 * /storage and /mnt directory names, listings of /storage, /mnt and the primary external storage,
 * and on API 23+ any removable volume under /storage. Most stages require a candidate that exists,
 * differs from the primary storage path and reports a nonzero total size. A candidate is rejected
 * as the same volume when its free space is within 131072 bytes of the primary storage's and its
 * total size equals the primary's. On API 21+ a found path is dropped if its state says removed,
 * badly removed or unmounted, and API 19-20 always get null.
 */
package jp.quavirel.stationtv.util;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

/**
 * Class for getting the path of the external SDCard
 *
 */
public class SdCardUtility {
    /**
     * Get the available bytes of the given file system
     *
     * @return the available bytes
     */
    @SuppressLint("NewApi")
    private static long getAvailableBytes(StatFs stats) {
        long available = 0;

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // On API 18+ the long getters are used.
            available = stats.getBlockSizeLong() * stats.getAvailableBlocksLong();
        } else {
            // Below API 18 the int block size is widened to long before multiplying, so the
            // product cannot overflow int. For example, 4096 bytes × 1,000,000 blocks =
            // 4,096,000,000, which is beyond the int range.
            available = (long) stats.getBlockSize() * stats.getAvailableBlocks();
        }

        return available;
    }

    /**
     * Get the total bytes of the given file system
     *
     * @return the total bytes
     */
    @SuppressLint("NewApi")
    private static long getTotalBytes(StatFs stats) {
        long total = 0;

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            total = stats.getBlockSizeLong() * stats.getBlockCountLong();
        } else {
            // Same widening as getAvailableBytes, here with the total block count instead of the
            // available one.
            total = (long) stats.getBlockSize() * stats.getBlockCount();
        }

        return total;
    }

    /**
     * Get the path of the external SDCard
     * Do not support API 19 - 20
     *
     * @return the path of sdcard
     */
    @SuppressLint("NewApi")
    public static String getExternalSdCardPath() {
        // Threshold in bytes (128 KiB) for the same-volume test. Example: primary free
        // 5,000,000,000 and candidate free 5,000,050,000 differ by 50,000, which is under 131072,
        // so with equal totals the candidate is rejected.
        long CHRORIOT_X_TAB_SIZE_DIFF = 131072;

        // Not compatible with API 19 - 20.
        if( ( android.os.Build.VERSION_CODES.KITKAT      <= Build.VERSION.SDK_INT ) &&
            ( android.os.Build.VERSION_CODES.LOLLIPOP    >  Build.VERSION.SDK_INT ) ){
            // API 19 and 20 return null at once, with no probing at all.
            return null;
        }

        // 内部ストレージのパス名を得る
        String internalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        // The primary storage's free and total bytes are the baseline every candidate is compared
        // against. The free size is read again before each later stage, but the total is read only
        // here.
        StatFs  internalStats = new StatFs(internalPath);
        long    internalAvailableSize = getAvailableBytes(internalStats);
        long    internalTotalSize = getTotalBytes(internalStats);

        // 2.外部ストレージのパス名を得る(ただし内部ストレージと同一のストレージが取れることが想定される)
        String sdcardPath = null;

        // get external sd card path from environment
        String[] checkPathHeadList = { "EXTERNAL_STORAGE", "EXTERNAL_STORAGE2", "EXTERNAL_ALT_STORAGE" };

        // Tries EXTERNAL_STORAGE, EXTERNAL_STORAGE2 and EXTERNAL_ALT_STORAGE in that order. The
        // first variable that is set and passes every check stops the loop.
        for( int loopCount = 0; loopCount < checkPathHeadList.length; loopCount++) {
            sdcardPath = System.getenv(checkPathHeadList[loopCount]);
            if (sdcardPath != null) {
                //判断 sd卡路径是否存在
                if (!(new File(sdcardPath).exists()))
                {
                    sdcardPath = null; continue;
                }

                if (sdcardPath.compareToIgnoreCase(internalPath)==0) {
                    continue;
                }

                //判断SD卡储存空间
                StatFs sdcardStats = new StatFs(sdcardPath);
                long   sdcardAvailableSize = getAvailableBytes(sdcardStats);
                long   sdcardTotalSize = getTotalBytes(sdcardStats);

                // A zero total size marks an unusable mount, and the candidate is discarded.
                if (sdcardTotalSize == 0)
                { sdcardPath = null; continue; }

                // Rejects only when free space differs by less than the threshold and the totals
                // match exactly. A card of the same size whose free space differs noticeably is
                // still accepted.
                long size = Math.abs(sdcardAvailableSize-internalAvailableSize);
                if (size < CHRORIOT_X_TAB_SIZE_DIFF && sdcardTotalSize == internalTotalSize)
                { sdcardPath = null; continue; }

                // 有効なSDカードパス名が取れたので終了
                break;
            }
        }

        // Runs on API 15+ only when no candidate has been found yet. It re-reads free space so the
        // comparison uses current numbers.
        if ( (sdcardPath == null) && ( Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 <= Build.VERSION.SDK_INT ) )  //API 15 - X
        {
            // 获取 外部sd卡路径 [ 内部ストレージ != 外部ストレージ， SDカード存在 ]
            internalAvailableSize = getAvailableBytes(new StatFs(internalPath));

            // do-while(false) lets break leave the block early when vold.fstab is missing or lists
            // no matching mounts.
            do
            {
                //get mount points
                List<String> mountPointPaths = readMountedSdCardPaths();
                if ((mountPointPaths == null) || (mountPointPaths.isEmpty())) {
                    break;
                }

                //exclude internal sd card path
                mountPointPaths.remove(internalPath);

                for ( int loopCount = 0; loopCount < mountPointPaths.size(); loopCount++)
                {
                    sdcardPath = mountPointPaths.get(loopCount);
                    //判断sd路径是否存在
                    if (!(new File(sdcardPath).exists()))
                    {
                        sdcardPath = null; continue;
                    }

                    if (sdcardPath.compareToIgnoreCase(internalPath)==0) {
                        continue;
                    }

                    //SD卡ストレージ空間容量
                    StatFs sdCardStats = new StatFs(sdcardPath);
                    long   sdCardAvailableSize = getAvailableBytes(sdCardStats);
                    long   sdCardTotalSize = getTotalBytes(sdCardStats);

                    if (sdCardTotalSize == 0) {
                        sdcardPath = null; continue;
                    }

                    long size = Math.abs(sdCardAvailableSize-internalAvailableSize);
                    if (size < CHRORIOT_X_TAB_SIZE_DIFF && sdCardTotalSize == internalTotalSize) {
                        sdcardPath = null; continue;
                    }

                    // 發現有效的 sdcard 路径
                    break;
                }

            } while (false);

        }

        if ( (sdcardPath == null) && ( Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 <= Build.VERSION.SDK_INT ) )
        {
            // /storage配下の既知のSDカードパスを確認
            internalAvailableSize = getAvailableBytes(new StatFs(internalPath));

            // Fixed directory names, probed in this order. The first one that exists, differs from
            // the primary storage and passes the size checks is taken.
            String[] strDirectories = { "/storage/sdcard-disk0", "/storage/sdcard2", "/storage/sdcard-ext",
                    "/storage/Ext_SD card", "/storage/external1", "/storage/external_sd", "/storage/extSdCard", "/storage/ext_card" };

            for (int loopCount = 0; loopCount < strDirectories.length; loopCount++) {
                sdcardPath = strDirectories[loopCount];
                if (!(new File(sdcardPath).exists())) {
                    sdcardPath = null;
                    continue;
                }

                if (sdcardPath.compareToIgnoreCase(internalPath) == 0) {
                    continue;
                }

                //SDカードのストレージ空間容量を判断
                StatFs sdcardStats = new StatFs(sdcardPath);
                long sdcardAvailableSize = getAvailableBytes(sdcardStats);
                long sdcardTotalSize = getTotalBytes(sdcardStats);

                if (sdcardTotalSize == 0) {
                    sdcardPath = null;
                    continue;
                }

                long size = Math.abs(sdcardAvailableSize - internalAvailableSize);
                if (size < CHRORIOT_X_TAB_SIZE_DIFF && sdcardTotalSize == internalTotalSize) {
                    sdcardPath = null;
                    continue;
                }

                // 發現有效的 sdcard 路径
                break;
            }
        }

        //SD
        if ( (sdcardPath == null) && ( Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 <= Build.VERSION.SDK_INT ) )
        {
            do
            {
                internalAvailableSize = getAvailableBytes(new StatFs(internalPath));

                String DIR = "/storage";
                File sdcardDir = new File(DIR);

                if (!sdcardDir.exists()) {
                    break;
                }

                String[] fileList = sdcardDir.list();
                if (fileList == null) {
                    break;
                }

                for (int loopCount=0; loopCount< fileList.length; loopCount++) {
                    // Any entry of /storage whose name contains sdcard is a candidate; existence
                    // is not rechecked, since the name came from listing the directory. If StatFs
                    // throws, the size counts as zero and the entry is skipped. sdcardPath is
                    // assigned only on acceptance, so it stays null when no entry qualifies.
                    if (fileList[loopCount].indexOf("sdcard") >= 0) {
                        //SD卡ストレージ空間容量
                        long sdCardAvailableSize = 0;
                        long sdCardTotalSize = 0;
                        try
                        {
                            StatFs sdCardStats = new StatFs(DIR+"/"+fileList[loopCount]);
                            sdCardAvailableSize = getAvailableBytes(sdCardStats);
                            sdCardTotalSize = getTotalBytes(sdCardStats);
                        } catch(Exception e) {
                            // 取得に失敗した場合は容量0として対象外にする
                            sdCardTotalSize = 0;
                        }

                        if (sdCardTotalSize == 0) {
                            continue;
                        }

                        long size = Math.abs(sdCardAvailableSize-internalAvailableSize);
                        if (size < CHRORIOT_X_TAB_SIZE_DIFF && sdCardTotalSize == internalTotalSize) {
                            continue;
                        }

                        // 有効なSDカードパス名が取れた->終了
                        sdcardPath = DIR + "/" + fileList[loopCount];
                        break;
                    }
                }
            } while(false);
        }

        // Runs on every API level, unlike the API 15+ stages above. It applies the same checks as
        // the /storage name list but logs each step at warn level.
        if (sdcardPath == null)
        {
            // /mnt配下の既知のSDカードパスを確認
            internalAvailableSize = getAvailableBytes(new StatFs(internalPath));

            //检查 SD卡路径是否存在
            String[] strDirectories = { "/mnt/sdcard/sdcard-disk0", "/mnt/sdcard2", "/mnt/sdcard-ext",
                    "/mnt/Ext_SD card", "/mnt/external1", "/mnt/sdcard/external_sd", "/mnt/extSdCard", "/mnt/ext_card", "/Removable/MicroSD" };

            for (int loopCount = 0; loopCount < strDirectories.length; loopCount++) {
                sdcardPath = strDirectories[loopCount];
                if (!(new File(sdcardPath).exists())) {
                    LogHelper.logWarn("SdCardUtility", "getExternalSDStorageDirectory: " + sdcardPath + " not Exist");
                    sdcardPath = null;
                    continue;
                } else {
                    LogHelper.logWarn("SdCardUtility", "getExternalSDStorageDirectory: " + sdcardPath + " Exist!!");
                }

                if (sdcardPath.compareToIgnoreCase(internalPath) == 0) {
                    LogHelper.logWarn("SdCardUtility", "getExternalSDStorageDirectory: " + internalPath + " equal");
                    continue;
                }

                //SD卡ストレージ空間容量を判断
                StatFs sdcardStats = new StatFs(sdcardPath);
                long sdcardAvailableSize = getAvailableBytes(sdcardStats);
                long sdcardTotalSize = getTotalBytes(sdcardStats);
                LogHelper.logWarn("SdCardUtility", "getExternalSDStorageDirectory: " + sdcardPath + " " + sdcardAvailableSize + "/" + sdcardTotalSize + ", " + internalPath + " " + internalAvailableSize + "/" + internalTotalSize);

                if (sdcardTotalSize == 0) {
                    LogHelper.logWarn("SdCardUtility", "getExternalSDStorageDirectory: " + sdcardPath + " is not SD");
                    sdcardPath = null;
                    continue;
                }

                long size = Math.abs(sdcardAvailableSize-internalAvailableSize);
                if (size < CHRORIOT_X_TAB_SIZE_DIFF && sdcardTotalSize == internalTotalSize) {
                    LogHelper.logWarn("SdCardUtility", "getExternalSDStorageDirectory: " + sdcardPath + " is not SD");
                    sdcardPath = null;
                    continue;
                }

                // 發現有效的 sd 卡片路径
                LogHelper.logWarn("SdCardUtility", "getExternalSDStorageDirectory: " + sdcardPath + " is SD");
                break;
            }
        }

        //SD卡
        if (sdcardPath == null)
        {
            // Same name scan as the /storage listing, but over /mnt. A StatFs failure here prints
            // the stack trace and the loop moves on to the next entry.
            do {
                internalAvailableSize = getAvailableBytes(new StatFs(internalPath));

                String DIR = "/mnt";
                File mntDir = new File(DIR);

                if (!mntDir.exists()) {
                    break;
                }

                String[] fileList = mntDir.list();
                if (fileList == null) {
                    break;
                }

                for (int loopCount = 0; loopCount < fileList.length; loopCount++) {
                    if (fileList[loopCount].indexOf("sdcard") >= 0) {
                        //SD卡ストレージ空間容量
                        try {
                            StatFs sdCardStats = new StatFs(DIR + "/" + fileList[loopCount]);
                            long sdCardAvailableSize = getAvailableBytes(sdCardStats);
                            long sdCardTotalSize = getTotalBytes(sdCardStats);

                            if (sdCardTotalSize == 0) {
                                continue;
                            }

                            long size = Math.abs(sdCardAvailableSize-internalAvailableSize);
                            if (size < CHRORIOT_X_TAB_SIZE_DIFF && sdCardTotalSize == internalTotalSize) {
                                continue;
                            }

                            // 有効なSDカードパス名が取れた->終了
                            sdcardPath = DIR + "/" + fileList[loopCount];
                            break;

                       } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            while (false);
        }

        // Last directory scan: entries directly under the primary storage whose name contains
        // sdcard, for example <primary>/external_sdcard, with the usual size checks applied.
        if (sdcardPath == null)
        {
            internalAvailableSize = getAvailableBytes(new StatFs(internalPath));

            // 内部ストレージ直下のディレクトリからSDカードを探す
            String relativePath = "";
            File externalStorageDir = new File(internalPath);

            if (externalStorageDir.exists()) {
                String[] fileList = externalStorageDir.list();

                if (fileList == null) {
                } else {
                    for (int loopCount = 0; loopCount < fileList.length; loopCount++) {
                        //如果该相对路径值中包含 sdcard 字串，就视作 SD卡
                        if (fileList[loopCount].indexOf("sdcard") >= 0) {
                            relativePath = fileList[loopCount];

                            //得到一个相对路径之后，使用它个汇入至外部储存路径中，即为 sd 卡的绝对路径
                            StatFs sdCardStats = new StatFs(internalPath + "/" + relativePath);

                            //SD卡ストレージ空間容量
                            long sdCardAvailableSize = getAvailableBytes(sdCardStats);
                            long sdCardTotalSize = getTotalBytes(sdCardStats);

                            if (sdCardTotalSize == 0) {
                                continue;
                            }

                            long size = Math.abs(sdCardAvailableSize-internalAvailableSize);
                            if (size < CHRORIOT_X_TAB_SIZE_DIFF && sdCardTotalSize == internalTotalSize) {
                                continue;
                            }

                            // 有効的SDカードパスが取れた->终了
                            sdcardPath = internalPath + "/" + relativePath;
                            break;
                       }
                    }
                }
            }
        }

        // API 15未満では最後にvold.fstabのマウントポイントから探す
        if (( Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 )  && (sdcardPath == null) )
        {
            // Below API 15 the vold.fstab mounts are tried only after every directory scan. The
            // candidate lives in a separate local and is copied to the result only when it ends
            // non-null.
            internalAvailableSize = getAvailableBytes(new StatFs(internalPath));
            do
            {
                //get mount points
                List<String> mountPointPaths = readMountedSdCardPaths();
                if ((mountPointPaths == null) || (mountPointPaths.isEmpty())) {
                    break;
                }

                //exclude internal sd card path
                mountPointPaths.remove(internalPath);

                String sdCardPath = null;
                for (int loopCount = 0; loopCount < mountPointPaths.size(); loopCount++) {
                    sdCardPath = mountPointPaths.get(loopCount);
                    //sd路径存不存在
                    if (!(new File(sdCardPath).exists())) {
                        sdCardPath = null;
                        continue;
                    }

                    if (sdCardPath.compareToIgnoreCase(internalPath)==0) {
                        continue;
                    }

                    //SDストレージの空間容量
                    StatFs sdCardStats = new StatFs(sdCardPath);
                    long   sdCardAvailableSize = getAvailableBytes(sdCardStats);
                    long   sdCardTotalSize = getTotalBytes(sdCardStats);

                    if (sdCardTotalSize == 0) {
                        sdCardPath = null;
                        continue;
                    }

                    long size = Math.abs(sdCardAvailableSize-internalAvailableSize);
                    if (size < CHRORIOT_X_TAB_SIZE_DIFF && sdCardTotalSize == internalTotalSize) {
                        sdCardPath = null;
                        continue;
                    }

                    // 有効的SDカードパスが取れた->終了
                    break;
                }

                if (sdCardPath != null) {
                    sdcardPath = sdCardPath;
                }
            } while (false);
        }

        // API23以降: /storage配下の取り外し可能なストレージを探す
        if ( (sdcardPath == null) && (Build.VERSION.SDK_INT >= 23) )
        {

            // API 23+ fallback: every entry under /storage that the platform reports as removable
            // is collected, without duplicates. The first one in listing order is taken, without
            // the size checks used by earlier stages.
            String DIR = "/storage";
            File storageDir = new File(DIR);
            List<String> checkedPath = new ArrayList<String>();
            if (storageDir.exists())
            {
                File[] fileList = storageDir.listFiles();
                if (fileList == null) {
                    // listFiles returns null when the directory cannot be read; an empty array
                    // makes the loop run zero times.
                    fileList = new File[0];
                }
                for (File file : fileList) {
                    try
                    {
                        String path = file.getAbsolutePath();
                        // isExternalStorageRemovable(File) throws IllegalArgumentException for a
                        // path that is not a known storage volume, and the catch skips such
                        // entries.
                        if (Environment.isExternalStorageRemovable(file) && !checkedPath.contains(path)) {
                            checkedPath.add(path);
                        }
                    }
                    catch (IllegalArgumentException e)
                    {// 取得に失敗したPathは対象外
                    }
                }

                if (checkedPath.size() > 0)
                {
                    sdcardPath = checkedPath.get(0);
                }
                else
                {
                    sdcardPath = null;
                }
            }
        }
        // SD卡存在性检查
        if ( sdcardPath == null )
        {
        }
        else
        if ( Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT )
        {
            // API21以降: マウント状態を確認
            File sdcardFile = new File( sdcardPath );
            // Per-path state on API 21+. A path reported as bad removal, removed or unmounted is
            // discarded, so callers get null rather than a path with no usable card behind it.
            String sdcardState = Environment.getExternalStorageState(sdcardFile);

            LogHelper.logWarn("SdCardUtility", "getExternalStorageState: " + sdcardState + ", " + sdcardPath) ;

            if( ( sdcardState.equals(Environment.MEDIA_BAD_REMOVAL) ) ||
                ( sdcardState.equals(Environment.MEDIA_REMOVED     ) ) ||
                ( sdcardState.equals(Environment.MEDIA_UNMOUNTED   ) )   ) {
                sdcardPath = null;
            }
        }

        // 得られたパスを使用
        return sdcardPath;
    }

    /**
     * Parses /system/etc/vold.fstab. Lines starting with dev_mount or fuse_mount have tabs turned
     * into spaces and are split on single spaces. The third field is kept when the second field,
     * lowercased, contains sdcard or ext_card, so "dev_mount sdcard /mnt/sdcard auto" yields
     * /mnt/sdcard. Duplicates are dropped and file order is kept. A missing file returns null, and
     * a file with no match returns an empty list.
     */
    private static List<String> readMountedSdCardPaths() {
        List<String> mountPointPaths = new ArrayList<String>();
        String sdcardKeywords[] = new String[] {"sdcard", "ext_card"};

        Scanner scanner = null;
        try {
            scanner = new Scanner(new FileInputStream(new File("/system/etc/vold.fstab")));
            String line = null;
            while (scanner.hasNextLine()) {
                line = scanner.nextLine();
                if (line.startsWith("dev_mount") || line.startsWith("fuse_mount")) {
                    String[] lineElements = line.replaceAll("\t", " ").split(" ");
                    // Lines with fewer than three fields have no mount path to read and are
                    // skipped.
                    if (lineElements.length < 3) {
                        continue;
                    }

                    String lineElement = lineElements[1].toLowerCase(Locale.getDefault());
                    int checkIndex = 0;
                    for (; checkIndex < sdcardKeywords.length; checkIndex++) {
                        if (lineElement.contains(sdcardKeywords[checkIndex])) {
                            break;
                        }
                    }
                    // checkIndex reaching the array length means no keyword matched this line.
                    if (checkIndex == sdcardKeywords.length) {
                        continue;
                    }

                    String mountPath = lineElements[2];
                    if (!mountPointPaths.contains(mountPath)) {
                        mountPointPaths.add(mountPath);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            // vold.fstabが無い場合はnullを返す
            return null;
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }

        return mountPointPaths;
    }

    /**
     * Resolves symbolic links and . or .. segments through File.getCanonicalPath. On any exception
     * it prints the stack trace and returns the input string unchanged; a null argument throws
     * inside the try and so comes back as null.
     */
    public static String getCanonicalPath2(String strPath)
    {
        try
        {
            File  file = new File(strPath);
            return file.getCanonicalPath();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return strPath;
    }

}
