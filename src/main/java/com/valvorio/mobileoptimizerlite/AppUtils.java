/*
 * Static helpers that the app's screens call directly, with no instance state. Most of them read
 * or write the default SharedPreferences, query system services and settings, or build dialogs and
 * intents for a given Activity. Lists are stored as JSON array strings and read back either as
 * lists or as maps. getDocumentFile ties three things together: the storage roots worked out from
 * getExternalFilesDirs, the storage trees the user granted after showLollipopInfo, and the
 * DocumentFile walk from android.support.v4.provider. The shared typeface is cached in
 * OptimizerState.typeface.
 */
package com.valvorio.mobileoptimizerlite;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.provider.DocumentFile;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.valvorio.mobileoptimizerlite.addons.RippleBackground;

import org.json.JSONArray;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

/**
 * Helpers shared by the screens: preferences and stored lists, formatting, device readings,
 * files, dialogs and intents.
 */
public class AppUtils {

    // Only MainActivity's back key reads this; nothing shows a share demo, so it stays null.
    public static ShareContainer shareContainer;

    public static class ShareContainer {
        public boolean isShown;
    }

    /**
     * Clears isShown so the demo counts as not yet seen; when shareContainer is null this does
     * nothing.
     */
    public static void reshowShareDemo() {
        if (shareContainer != null) {
            shareContainer.isShown = false;
        }
    }

    // Preferences and stored lists

    private static SharedPreferences prefs(Context context) {
        // Every getter and setter below goes through the app's default preferences file, so a name
        // means the same entry everywhere.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getBooleanPref(Context context, String name, boolean defaultValue) {
        return prefs(context).getBoolean(name, defaultValue);
    }

    public static void setBooleanPref(Context context, String name, boolean value) {
        // apply() makes the value visible to later reads at once and writes it to disk in the
        // background.
        prefs(context).edit().putBoolean(name, value).apply();
    }

    public static long getLongPref(Context context, String name, long defaultValue) {
        return prefs(context).getLong(name, defaultValue);
    }

    public static void setLongPref(Context context, String name, long value) {
        prefs(context).edit().putLong(name, value).apply();
    }

    public static String getStringPref(Context context, String name, String defaultValue) {
        return prefs(context).getString(name, defaultValue);
    }

    // A list is kept as a JSON array string under its name, so its order survives.
    public static void saveList(ArrayList<String> list, Context context, String name) {
        prefs(context).edit().putString(name, new JSONArray(list).toString()).apply();
    }

    /**
     * Returns null when nothing was ever saved under name, which callers can tell apart from a
     * saved empty list.
     */
    public static ArrayList<String> loadList(Context context, String name) {
        String stored = prefs(context).getString(name, null);
        if (stored == null) {
            return null;
        }
        ArrayList<String> list = new ArrayList<String>();
        // If the stored string is not a valid array, the catch keeps only the elements read before
        // the failure, which may be none.
        try {
            JSONArray array = new JSONArray(stored);
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (Exception e) {
        }
        return list;
    }

    // A stored list of process names read as a map, each name to "skip", as in
    // OptimizerState.skipProcesses.
    public static HashMap<String, String> loadMap(Context context, String name) {
        // A duplicate name in the list collapses into a single key; a missing list gives null
        // rather than an empty map.
        ArrayList<String> list = loadList(context, name);
        if (list == null) {
            return null;
        }
        HashMap<String, String> map = new HashMap<String, String>();
        for (String key : list) {
            map.put(key, "skip");
        }
        return map;
    }

    // Formatting

    // Scales by 1024, e.g. 1536 with "#,##0.##" gives "1.5 KB".
    public static String formatBytesWithPattern(long bytes, String pattern) {
        // Zero and negative sizes stop here, which also keeps Math.log10 away from non-positive
        // input.
        if (bytes <= 0) {
            return "0 B";
        }
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        // The unit index is floor(log1024(bytes)), capped at TB. For example, 5,000,000 bytes
        // gives log1024 ≈ 2.21, so unit 2; 5,000,000 / 1,048,576 ≈ 4.77, which formats as "4.8
        // MB". Anything of 1024 TB or more stays in TB with a large number.
        int unit = Math.min((int) (Math.log10(bytes) / Math.log10(1024)), units.length - 1);
        return new DecimalFormat(pattern).format(bytes / Math.pow(1024, unit)) + " " + units[unit];
    }

    public static String formatBytes(long bytes) {
        // "#,##0.#" keeps at most one decimal and groups thousands.
        return formatBytesWithPattern(bytes, "#,##0.#");
    }

    // Screen time-out text: "30 s", "2 min", "1 min 30 s".
    public static String formatSeconds(int seconds) {
        // Negative input also falls in this branch and prints as "-5 s", for example.
        if (seconds < 60) {
            return seconds + " s";
        }
        // The remainder is dropped from the text when it is zero. So 150 gives 2 min with rest 30,
        // shown as "2 min 30 s".
        int rest = seconds % 60;
        return seconds / 60 + " min" + (rest == 0 ? "" : " " + rest + " s");
    }

    // A process's uptime as h:mm:ss; 0 means none and gives "".
    public static String formatDuration(long millis) {
        if (millis <= 0) {
            return "";
        }
        long seconds = millis / 1000;
        // Hours do not wrap at 24. For example, 3,725,000 ms is 3725 s, which gives 1:02:05.
        // Sub-second parts are truncated by the integer division.
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    public static int parseIntOr(String text, int defaultValue) {
        try {
            // A null text makes trim() throw, so null, like non-numeric text or a value outside
            // the int range, returns defaultValue.
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    // Device readings

    private static ActivityManager.MemoryInfo memoryInfo(Context context) {
        // A fresh MemoryInfo is filled on each call, so the figures are current at the time of the
        // call.
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        return info;
    }

    public static long getTotalMemoryMb(Context context) {
        // The integer division truncates to whole megabytes.
        return memoryInfo(context).totalMem / (1024L * 1024L);
    }

    public static long getAvailableMemoryMb(Context context) {
        return memoryInfo(context).availMem / (1024L * 1024L);
    }

    public static long getTotalStorage(Context context) {
        // Measures the partition holding the data directory; multiplying the block count by the
        // block size gives bytes as a long.
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return stat.getBlockCountLong() * stat.getBlockSizeLong();
    }

    public static long getFreeStorage(Context context) {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // Only blocks available to apps are counted, so this can be less than the free blocks of
        // the partition.
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }

    // Reads the thermal zone files that CpuCoolDownActivity shows; 0 when neither is readable.
    public static int getCpuTemperature() {
        ArrayList<String> output = ShellUtils.runCommand(
                new String[]{"sh", "-c", "cat /sys/class/thermal/thermal_zone0/temp"});
        // The second path is tried only when the first command's output is null.
        if (output == null) {
            output = ShellUtils.runCommand(
                    new String[]{"sh", "-c", "cat /sys/devices/virtual/thermal/thermal_zone0/temp"});
        }
        if (output == null || output.size() == 0) {
            return 0;
        }
        int temperature = parseIntOr(output.get(0), 0);
        // A reading above 1000 is divided by 1000, so 45000 gives 45; a reading of 1000 or below
        // is returned as is. Text that does not parse gives 0.
        return temperature > 1000 ? temperature / 1000 : temperature;
    }

    public static boolean isMobileDataEnabled(Context context) {
        // When the "mobile_data" setting is missing, the default 0 makes this false.
        return Settings.Global.getInt(context.getContentResolver(), "mobile_data", 0) == 1;
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // The Wi-Fi NetworkInfo can be null on a device without Wi-Fi, which is treated as not
        // connected.
        return info != null && info.isConnected();
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static int getWifiSleepPolicy(Context context) {
        // When the setting is absent, the policy reads as WIFI_SLEEP_POLICY_NEVER.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.WIFI_SLEEP_POLICY,
                Settings.Global.WIFI_SLEEP_POLICY_NEVER);
    }

    public static boolean isGpsEnabled(Context context) {
        return ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static int getLocationMode(Context context) {
        // When the setting is absent, the mode reads as LOCATION_MODE_OFF.
        return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF);
    }

    // True when a live wallpaper is set.
    public static boolean hasWallpaper(Context context) {
        return WallpaperManager.getInstance(context).getWallpaperInfo() != null;
    }

    // Files and storage

    // The roots of the storage volumes, one for each external files folder.
    public static ArrayList<String> getWritableStorageList(Context context) {
        // Several entries can share a volume, so only the first occurrence of each root is kept.
        // For example, "/storage/XXXX-XXXX/Android/data/pkg/files" reduces to
        // "/storage/XXXX-XXXX".
        ArrayList<String> roots = new ArrayList<String>();
        for (String path : getWritableStorages(context)) {
            String root = volumeRoot(path);
            if (!roots.contains(root)) {
                roots.add(root);
            }
        }
        return roots;
    }

    // The root of each volume that is not removable, and the app's own external files folder on a
    // removable one (an SD card), where writing needs a granted storage tree.
    public static ArrayList<String> getWritableStorages(Context context) {
        ArrayList<String> paths = new ArrayList<String>();
        for (File dir : context.getExternalFilesDirs(null)) {
            // getExternalFilesDirs gives a null entry for a volume that is not available, and such
            // entries are skipped.
            if (dir != null) {
                paths.add(Environment.isExternalStorageRemovable(dir) ? dir.getPath() : volumeRoot(dir.getPath()));
            }
        }
        return paths;
    }

    // The part of path before Android/data, its volume's root; path itself when it has none.
    private static String volumeRoot(String path) {
        int end = path.indexOf("/Android/data/");
        // end > 0 means a path that begins with "/Android/data/" is kept whole instead of giving
        // an empty root.
        return end > 0 ? path.substring(0, end) : path;
    }

    // Stores the first working find command under "findpath"; true when one works.
    public static boolean findFindCommand(Context context) {
        // The candidates are tried in this order, and the first whose probe gives non-null output
        // wins. If none works, "findpath" is left as it was.
        for (String command : new String[]{"find", "busybox find", "toybox find"}) {
            // "-maxdepth 0" makes the probe print only "/" itself, so the test stays quick.
            if (ShellUtils.runCommand(new String[]{"sh", "-c", command + " / -maxdepth 0"}) != null) {
                prefs(context).edit().putString("findpath", command).apply();
                return true;
            }
        }
        return false;
    }

    // Adds to found the paths of the files under dir whose names end with suffix.
    public static ArrayList<String> findFilesWithSuffix(File dir, String suffix, ArrayList<String> found) {
        // listFiles gives null for an unreadable directory or a plain file, and such entries are
        // skipped. The search goes depth first.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    findFilesWithSuffix(file, suffix, found);
                } else if (file.getName().endsWith(suffix)) {
                    found.add(file.getPath());
                }
            }
        }
        // found is the same list that was passed in, so results from several calls can build up in
        // it.
        return found;
    }

    // Deletes file, or folder with all it holds; true when it is gone.
    public static boolean deleteRecursive(File file) {
        return deleteWithCallback(file, null);
    }

    // The same walk, handing each file that will not delete to listener.
    public static boolean deleteWithCallback(File file, DeleteErrorListener listener) {
        // Children go first, because File.delete fails on a folder that still holds anything.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteWithCallback(child, listener);
            }
        }
        // listener is told about each file or folder that fails to delete, including a folder left
        // non-empty by a failed child.
        if (!file.delete() && listener != null) {
            listener.deleteFile(file);
        }
        // Success is judged by whether the file still exists, not by what delete() returned.
        return !file.exists();
    }

    /**
     * The document for path inside a storage tree the user granted with write access, found by
     * walking the path's segments below its volume root and making a missing one as a folder; "/"
     * gives the tree's root. Null when no tree is granted or a folder can't be made.
     */
    public static DocumentFile getDocumentFile(String path, Context context) {
        // The granted trees are tried in the order the resolver returns them.
        ArrayList<String> roots = getWritableStorageList(context);
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            if (!permission.isWritePermission()) {
                continue;
            }
            DocumentFile document = DocumentFile.fromTreeUri(context, permission.getUri());
            // Below API 21 fromTreeUri gives null, which is returned at once. "/" gives the root
            // of the first writable tree.
            if (document == null || path.equals("/")) {
                return document;
            }
            for (String root : roots) {
                if (path.startsWith(root + "/")) {
                    // The segments after the volume root are looked up starting from the tree's
                    // root document. For example, "/storage/XXXX-XXXX/Music/a" is walked as
                    // "Music", then "a". Empty segments, as from "//", are skipped.
                    for (String segment : path.substring(root.length() + 1).split("/")) {
                        if (document != null && segment.length() > 0) {
                            DocumentFile child = document.findFile(segment);
                            // Every missing segment, the last one included, is created as a
                            // folder. If creation gives null, document stays null and the
                            // remaining segments are skipped.
                            document = child != null ? child : document.createDirectory(segment);
                        }
                    }
                    if (document != null) {
                        return document;
                    }
                }
            }
        }
        return null;
    }

    // Says that SD-card access is needed; OK asks the user for a storage tree (request 42).
    public static void showLollipopInfo(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.sd_card_access)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // The chosen tree comes back through the activity's onActivityResult
                            // with request code 42. If no app can handle the intent, the exception
                            // is swallowed and nothing happens.
                            activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 42);
                        } catch (Exception e) {
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    // Lists the storage trees that now have write access.
    public static void showWritePermissions(Activity activity) {
        // Each writable tree's Uri goes on its own line under the write_access heading.
        StringBuilder trees = new StringBuilder(activity.getString(R.string.write_access));
        for (UriPermission permission : activity.getContentResolver().getPersistedUriPermissions()) {
            if (permission.isWritePermission()) {
                trees.append("\n").append(permission.getUri());
            }
        }
        showMessageDialog(activity, trees.toString(), true);
    }

    // Dialogs, fonts, animation, ads

    public static Dialog createDialog(Activity activity, int layout, boolean cancelable) {
        Dialog dialog = new Dialog(activity);
        // The title feature must be requested before setContentView, because a window's features
        // are fixed once content is added. The caller still has to call show().
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.transp_backgr);
        dialog.setCancelable(cancelable);
        return dialog;
    }

    public static void showMessageDialog(Activity activity, String message, boolean cancelable) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void showMessageFromBundle(Activity activity, Bundle bundle) {
        // If the bundle has no "show_message" key, the dialog shows a null message.
        showMessageDialog(activity, bundle.getString("show_message"), true);
    }

    public static void showLongTextDialog(Activity activity) {
        // about_text is parsed as HTML, so its markup appears as formatting.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(Html.fromHtml(activity.getString(R.string.about_text)))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    // Asks whether to turn ads off; OK stores the "ads" preference as false.
    public static void showAdUnlockDialog(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.ad_unlock)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only OK writes the preference; Cancel leaves the "ads" setting as it
                        // was.
                        setBooleanPref(activity, "ads", false);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private static Typeface typeface() {
        // The typeface is created on first use and then shared through OptimizerState, so every
        // view gets the same instance.
        if (OptimizerState.typeface == null) {
            OptimizerState.typeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
        }
        return OptimizerState.typeface;
    }

    public static void applyFont(TextView view, Context context) {
        view.setTypeface(typeface());
    }

    public static void applyBoldFont(TextView view, Context context) {
        view.setTypeface(typeface(), Typeface.BOLD);
    }

    public static void applyButtonFont(Button button, Context context) {
        button.setTypeface(typeface());
    }

    public static Animation getRandomAnimation(Context context) {
        int[] animations = {R.anim.fade_out, R.anim.fade_out_2, R.anim.slide_out_left};
        // A new Random is made on each call, and each of the three animations is picked with equal
        // chance.
        return AnimationUtils.loadAnimation(context, animations[new Random().nextInt(animations.length)]);
    }

    public static void vibrate(int millis, Context context) {
        ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(millis);
    }

    public static AdRequest buildAdRequest() {
        return new AdRequest.Builder().build();
    }

    // Intents

    public static void openAppSettings(Activity activity, String packageName) {
        try {
            // Opens the system details screen for packageName; a failure to start it is swallowed.
            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", packageName, null)));
        } catch (Exception e) {
        }
    }

    public static void openApkInstaller(Activity activity, String path) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The APK is passed as a file Uri with the package-archive type. Any exception from
            // startActivity is caught.
            intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
            activity.startActivity(intent);
        } catch (Exception e) {
        }
    }

    public static void shareApp(Activity activity, String url, String appName) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, appName);
        // The shared text is the app name followed by url. Unlike the helpers around it, this call
        // is not wrapped in a try.
        intent.putExtra(Intent.EXTRA_TEXT, appName + " " + url);
        activity.startActivity(Intent.createChooser(intent, appName));
    }

    public static void shareToSocial(Activity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.app_name)));
    }

    public static void sendFeedbackEmail(Activity activity) {
        try {
            // A "mailto:" Uri with no address limits ACTION_SENDTO to mail apps and leaves the
            // recipient empty. Only the subject is filled in.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
            activity.startActivity(intent);
        } catch (Exception e) {
        }
    }

    // Home screen

    // Starts the ripple whose centre button opens the junk scan, and applies the fonts.
    public static void initMainScreen(final MainActivity activity) {
        ((RippleBackground) activity.findViewById(R.id.content)).startRippleAnimation();
        Button optimize = (Button) activity.findViewById(R.id.optimize_btn);
        optimize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startActivity(new Intent(activity, OptimizeActivity.class));
                // Called right after startActivity so that the slide animations apply to this
                // transition.
                activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            }
        });
        applyButtonFont(optimize, activity);
        // The title is set in the bold form of the shared light typeface, and the two usage texts
        // in its plain form.
        applyBoldFont((TextView) activity.findViewById(R.id.titletext), activity);
        applyFont((TextView) activity.findViewById(R.id.memory_usage_text), activity);
        applyFont((TextView) activity.findViewById(R.id.storage_usage_text), activity);
    }
}
