/*
 * Tests the junk-clean screen with fake packages, APK files and processes. setUp installs two
 * packages with cache sizes, writes a file into game's external cache folder, builds three APKs in
 * the Download folder and seeds two processes; scan() then opens OptimizeActivity and waits for
 * its four-group list. Tests read child rows and header checkbox drawables, compare the clean
 * button label with totals in KB, and click rows and headers. They also follow a clean through
 * CleanJunkOverlayService into the result screen and storage settings. The list, the headers and
 * the button share one selection, so every toggle is checked against the new total.
 */
package com.valvorio.mobileoptimizerlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.provider.DocumentFile;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.valvorio.mobileoptimizerlite.boost.CleanJunkOverlayService;
import com.valvorio.mobileoptimizerlite.boost.OKBoostedActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProcessMemoryShadow.class)
public class OptimizeActivityTest {
    private Context context;
    private ActivityController<OptimizeActivity> controller;
    private OptimizeActivity activity;
    private ExpandableListView list;
    private File gameCache, oldApk, sameApk, newApk;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The fake process table and the clean flags are static, so they are reset before this
        // test's data is set up.
        ProcessMemoryShadow.clear();
        OptimizerState.cleanDonePending = false;
        OptimizerState.cleanResultReady = false;
        // game: 200 KB internal and 300 KB external cache; mail: internal cache under 50 KB.
        install("com.example.game", "Game", 3, 204900, 307712);
        install("com.example.mail", "Mail", 5, 10240, 0);
        // Two levels above the app's external cache folder is the folder holding each package's
        // external data, so game's cache folder sits beside the app's own.
        String cachePath = new File(context.getExternalCacheDir().getParent()).getParent();
        gameCache = new File(cachePath, "com.example.game");
        gameCache.mkdirs();
        // The 2 KB file makes the folder non-empty, while the row shows the 300 KB taken from the
        // package stats.
        Files.write(new File(gameCache, "thumbs.bin").toPath(), new byte[2048]);

        File downloads = new File(AppUtils.getWritableStorageList(context).get(0), "Download");
        // Mail is installed at version 5, so its version 4 APK is older; game's APK matches the
        // installed version 3, and notes is not installed.
        oldApk = apk(downloads, "com.example.mail", 4, "mail-old.apk");
        sameApk = apk(downloads, "com.example.game", 3, "game.apk");
        newApk = apk(downloads, "com.example.notes", 1, "notes.apk");
        // 40960 KB and 20480 KB appear as 40 MB and 20 MB processes, 60 MB together.
        ProcessMemoryShadow.runProcesses(2001, "com.example.game", 40960, 2002, "com.example.mail", 20480);
    }

    private void install(String name, String label, int versionCode, long cache, long externalCache) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.nonLocalizedLabel = label;
        // The shown label comes from nonLocalizedLabel, and FLAG_INSTALLED marks the package as
        // installed.
        info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
        PackageStats stats = new PackageStats(name);
        stats.cacheSize = cache;
        stats.externalCacheSize = externalCache;
        // The stats are stored with the package so that cache size queries return them.
        shadowOf(context.getPackageManager()).addPackage(info, stats);
    }

    // Builds an APK of the given package and version with the machine's aapt.
    static File apk(File dir, String packageName, int versionCode, String fileName) throws Exception {
        dir.mkdirs();
        File manifest = new File(Files.createTempDirectory("apk").toFile(), "AndroidManifest.xml");
        // The label is the package name after its first 12 characters, "notes" for
        // "com.example.notes"; the version name is the code plus ".0", shown in the row as for
        // example "4.0".
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + packageName + "\" android:versionCode=\"" + versionCode + "\""
                + " android:versionName=\"" + versionCode + ".0\"><application android:label=\""
                + packageName.substring(12) + "\"/></manifest>").getBytes());
        File apk = new File(dir, fileName);
        // aapt is taken from the PATH and linked against a framework-res.apk at a fixed host path,
        // so these tests need both on the machine; -f overwrites an existing file.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        // A non-zero exit code fails the test here, before any later assertion reads a file that
        // was not built.
        assertEquals(0, aapt.waitFor());
        return apk;
    }

    private void scan() throws Exception {
        controller = Robolectric.buildActivity(OptimizeActivity.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.app_check_explist);
        StartTest.waitUntil(() -> list.getVisibility() == View.VISIBLE);
        // Header toggles count one second after the list shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    private ExpandableListAdapter adapter() {
        return list.getExpandableListAdapter();
    }

    private String childText(int group, int child, int id) {
        // Views are built straight from the adapter with no recycled view, so they show the
        // current data without laying out the list.
        View row = adapter().getChildView(group, child, false, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private View header(int group) {
        return adapter().getGroupView(group, false, null, list);
    }

    private int headerState(int group) {
        // The header state is read as the drawable resource its checkbox was made from: checkbox_1
        // for none, checkbox_2 for all and checkbox_3 for part of the group selected, as the tests
        // below expect.
        return shadowOf(((CheckBox) header(group).findViewById(R.id.checkfile)).getButtonDrawable()).getCreatedFromResId();
    }

    private String cleanButton() {
        return ((Button) activity.findViewById(R.id.clean_btn)).getText().toString();
    }

    private String total(long kb) {
        // KB are turned back into bytes and formatted with up to two decimals to give the expected
        // label.
        return "Clean   (" + AppUtils.formatBytesWithPattern(kb * 1024L, "#,##0.##") + ")";
    }

    // The list row of a child, laid out in the expanded group.
    private View child(int group, int child) {
        list.expandGroup(group);
        shadowOf(list).populateItems();
        // Flat positions count group headers and expanded children together; subtracting the first
        // visible position turns one into an index among the list's laid-out children.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        return list.getChildAt(flat - list.getFirstVisiblePosition());
    }

    private Dialog clickChild(int group, int child) {
        View row = child(group, child);
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        // The child index is passed as the id argument of the click.
        list.performItemClick(row, flat, child);
        return ShadowDialog.getLatestDialog();
    }

    private String nextStarted(Activity from) {
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void scanListsFourGroupsWithTheirSelection() throws Exception {
        scan();
        assertEquals(4, adapter().getGroupCount());
        // Each cached app is stored as its package, internal cache bytes, external cache bytes and
        // label, joined by a separator; sorting makes the comparison independent of scan order.
        assertEquals(Arrays.asList("com.example.game!Q!204900!Q!307712!Q!Game", "com.example.mail!Q!10240!Q!0!Q!Mail"),
                sorted(AppUtils.loadList(context, "cached_apps_memory")));

        assertEquals(1, adapter().getChildrenCount(0));
        assertEquals("Game", childText(0, 0, R.id.app_name));
        // 204900 bytes is about 200.1 KB and shows as "200 KB"; 307712 bytes, about 300.5 KB,
        // shows as "300 KB".
        assertEquals("200 KB", childText(0, 0, R.id.app_memory));
        assertEquals(1, adapter().getChildrenCount(1));
        assertEquals("300 KB", childText(1, 0, R.id.app_memory));

        // All three APKs are listed, each with its version and whether it is older than, the same
        // as, or absent from the installed packages.
        assertEquals(3, adapter().getChildrenCount(2));
        String apks = childText(2, 0, R.id.app_memory) + childText(2, 1, R.id.app_memory) + childText(2, 2, R.id.app_memory);
        assertTrue(apks.contains("| 4.0 | old version"));
        assertTrue(apks.contains("| 3.0 | installed"));
        assertTrue(apks.contains("| 1.0 | not installed"));

        assertEquals(2, adapter().getChildrenCount(3));
        assertEquals("Game", childText(3, 0, R.id.app_name));
        assertEquals("40 MB", childText(3, 0, R.id.app_memory));

        // Preselected: internal cache, external cache, the old APK and both processes.
        for (int group = 0; group < 4; group++) {
            assertEquals(group == 2 ? R.drawable.checkbox_3 : R.drawable.checkbox_2, headerState(group));
        }
        // Integer division rounds the APK size down to whole KB, as every expected total here
        // does.
        long oldApkKb = oldApk.length() / 1024;
        // 210 KB is game's 204900 plus mail's 10240 bytes of internal cache, although only Game
        // has a row; 300 KB is the external cache and 60 * 1024 KB is the two processes.
        assertEquals(total(210 + 300 + oldApkKb + 60 * 1024), cleanButton());
        // Only the device's own storage, which needs no storage tree: no SD-card prompt.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static java.util.List<String> sorted(java.util.List<String> list) {
        java.util.Collections.sort(list);
        return list;
    }

    @Test
    public void headersFollowTheRowsAndToggleTheirGroup() throws Exception {
        scan();
        long oldApkKb = oldApk.length() / 1024;
        // Unticking one process leaves the group partly selected.
        ((CheckBox) child(3, 1).findViewById(R.id.checkfile)).performClick();
        assertEquals(R.drawable.checkbox_3, headerState(3));
        assertEquals(total(210 + 300 + oldApkKb + 40 * 1024), cleanButton());

        // The external cache header clears its group, then selects it all again.
        ((CheckBox) header(1).findViewById(R.id.checkfile)).performClick();
        // From a fully selected state the header clears the whole group, and the total loses its
        // 300 KB.
        assertEquals(R.drawable.checkbox_1, headerState(1));
        assertEquals(total(210 + oldApkKb + 40 * 1024), cleanButton());
        ((CheckBox) header(1).findViewById(R.id.checkfile)).performClick();
        assertEquals(R.drawable.checkbox_2, headerState(1));

        // The APK header clears the partial selection, then selects every APK.
        ((CheckBox) header(2).findViewById(R.id.checkfile)).performClick();
        // A partly selected header clears first rather than completing the selection.
        assertEquals(R.drawable.checkbox_1, headerState(2));
        assertEquals(total(210 + 300 + 40 * 1024), cleanButton());
        ((CheckBox) header(2).findViewById(R.id.checkfile)).performClick();
        assertEquals(R.drawable.checkbox_2, headerState(2));
        // Each APK is rounded down on its own, the same way the expected total adds them.
        long apksKb = oldApk.length() / 1024 + sameApk.length() / 1024 + newApk.length() / 1024;
        assertEquals(total(210 + 300 + apksKb + 40 * 1024), cleanButton());

        // The internal cache header turns it off.
        ((CheckBox) header(0).findViewById(R.id.checkfile)).performClick();
        assertEquals(R.drawable.checkbox_1, headerState(0));
        assertEquals(total(300 + apksKb + 40 * 1024), cleanButton());
    }

    @Test
    public void rowDialogsActOnTheirItem() throws Exception {
        scan();
        // Internal cache: app settings, then the clear-cache overlay when the screen stops.
        Dialog dialog = clickChild(0, 0);
        dialog.findViewById(R.id.textView1).performClick();
        // The main looper is run so that anything the click queued has happened before the started
        // intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.example.game", details.getDataString());
        // Stopping the screen after app settings opened starts the overlay service with "1"
        // stored; start and resume then bring the screen back for the next dialogs.
        controller.pause().stop();
        assertEquals(OverlayWindowService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertEquals(Arrays.asList("1"), AppUtils.loadList(context, "overlay_mess"));
        controller.start().resume();

        // External cache: view opens the folder, clean deletes it and drops the row.
        dialog = clickChild(1, 0);
        dialog.findViewById(R.id.button2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent folder = shadowOf(activity).getNextStartedActivity();
        assertEquals(FolderFileList.class.getName(), folder.getComponent().getClassName());
        assertEquals(gameCache.getPath(), folder.getStringExtra("mPath"));
        dialog = clickChild(1, 0);
        dialog.findViewById(R.id.button1).performClick();
        // Two seconds of looper time pass before the check, after which the folder is gone and the
        // group has no rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(gameCache.exists());
        assertEquals(0, adapter().getChildrenCount(1));

        // APK: view, install, delete.
        String path = oldApk.getPath();
        // APK row order is not fixed, so the old APK's row is found by its text; that position
        // stays valid until the delete removes the row.
        int position = oldApkPosition();
        dialog = clickChild(2, position);
        dialog.findViewById(R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(path, shadowOf(activity).getNextStartedActivity().getStringExtra("mPath"));
        dialog = clickChild(2, position);
        dialog.findViewById(R.id.button3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent carries the APK path as its data, with the package-archive MIME type.
        assertEquals(path, install.getData().getPath());
        dialog = clickChild(2, position);
        dialog.findViewById(R.id.button2).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(oldApk.exists());
        // Deleting the old APK leaves the other two rows.
        assertEquals(2, adapter().getChildrenCount(2));

        // Process: clean takes it off the selection and the list.
        dialog = clickChild(3, 0);
        dialog.findViewById(R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, adapter().getChildrenCount(3));
        assertEquals("Mail", childText(3, 0, R.id.app_name));
        // Still selected are the 210 KB of internal cache and Mail's 20 MB; the external cache row
        // and the old APK are gone, and Game's process was freed.
        assertEquals(total(210 + 20 * 1024), cleanButton());
    }

    private int oldApkPosition() {
        for (int i = 0; i < adapter().getChildrenCount(2); i++) {
            if (childText(2, i, R.id.app_memory).contains("old version")) {
                return i;
            }
        }
        // -1 when no row reads "old version".
        return -1;
    }

    @Test
    public void cleanDeletesKillsAndOpensTheResult() throws Exception {
        scan();
        activity.findViewById(R.id.clean_btn).performClick();
        // Robolectric only records the started service, so the test builds and creates the service
        // itself.
        Intent overlay = shadowOf(activity).getNextStartedService();
        assertEquals(CleanJunkOverlayService.class.getName(), overlay.getComponent().getClassName());
        assertEquals(Arrays.asList("1"), AppUtils.loadList(context, "clean_junk_overlay"));
        ServiceController<CleanJunkOverlayService> service = Robolectric.buildService(CleanJunkOverlayService.class).create();

        // The test waits until the clean sets cleanDonePending before moving the looper clock.
        StartTest.waitUntil(() -> OptimizerState.cleanDonePending);
        // The service sees the end of the clean at its next check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(activity.isFinishing());
        assertFalse(gameCache.exists());
        assertFalse(oldApk.exists());
        // Only selected items are removed: game's APK was not preselected and stays.
        assertTrue(sameApk.exists());
        // Both selected processes are killed; the list is sorted because kill order is not fixed.
        assertEquals(Arrays.asList("com.example.game", "com.example.mail"), sorted(ProcessMemoryShadow.killed));
        assertTrue(OptimizerState.cleanDonePending);
        assertTrue(OptimizerState.cleanResultReady);
        Intent result = shadowOf(activity).getNextStartedActivity();
        assertEquals(OKBoostedActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(3, result.getIntExtra("ops", 0));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // Internal cache was selected: the storage settings open with the clear-cache overlay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3300));
        // After 3300 ms more of looper time the storage settings open, with "4" stored for the
        // overlay.
        assertEquals(Settings.ACTION_INTERNAL_STORAGE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(Arrays.asList("4"), AppUtils.loadList(context, "overlay_mess"));
    }

    @Test
    public void cleanWithNothingSelectedAsksAndOverlayTapStopsTheService() throws Exception {
        scan();
        // One click on each header clears it, the partly selected APK group included.
        for (int group = 0; group < 4; group++) {
            ((CheckBox) header(group).findViewById(R.id.checkfile)).performClick();
            assertEquals(R.drawable.checkbox_1, headerState(group));
        }
        activity.findViewById(R.id.clean_btn).performClick();
        assertEquals("Please select at least one item", ShadowToast.getTextOfLatestToast());
        // Without a selection no service is started.
        assertNull(shadowOf(activity).getNextStartedService());

        // A tap on the cleaning overlay stops the service through the activity.
        CleanJunkOverlayService service = Robolectric.buildService(CleanJunkOverlayService.class).create().get();
        java.util.List<View> views = ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow
                .extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews();
        // The overlay is the last view the service added to its window manager.
        View overlay = views.get(views.size() - 1);
        assertEquals(context.getString(R.string.cleaning), ((TextView) overlay.findViewById(R.id.dMessage)).getText().toString());
        overlay.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CleanJunkOverlayService.class.getName(),
                shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    }

    /** Adds a removable volume, the card, to the app's external files folders. */
    @Implements(className = "android.app.ContextImpl")
    public static class CardShadow extends ShadowContextImpl {
        static File card;

        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            // Index 0 keeps the primary volume's folder; index 1 is the same app path below the
            // card.
            return new File[]{super.getExternalFilesDirs(type)[0], new File(card, "Android/data/com.valvorio.mobileoptimizerlite/files")};
        }
    }

    @Test
    @Config(shadows = {ProcessMemoryShadow.class, CardShadow.class})
    public void sdCardAccessIsAskedForARemovableVolumeUntilATreeIsGranted() throws Exception {
        // The card must be set before any context call reaches the shadow's getExternalFilesDirs.
        CardShadow.card = ShadowEnvironment.addExternalDir("card");
        File cardFiles = context.getExternalFilesDirs(null)[1];
        cardFiles.mkdirs();
        // Marking the card volume removable is what makes the scan ask for a storage tree.
        ShadowEnvironment.setExternalStorageRemovable(cardFiles, true);
        scan();
        // No storage tree is granted, so the scan ends asking for one.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.sd_card_access), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.getAction());
        // 42 is the request code the screen uses for the tree request.
        assertEquals(42, request.requestCode);

        android.net.Uri tree = FolderDocumentsProvider.register(CardShadow.card);
        // The tree Uri comes back as if the picker had granted the card; from then on the provider
        // serves the card folder.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(tree));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(tree.toString()));

        // The next scan makes its check folder through the tree and asks no more.
        controller.pause().stop().destroy();
        // Old dialogs are cleared, so a null latest dialog shows that the new scan asked nothing.
        ShadowAlertDialog.reset();
        scan();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The write check went through the provider's create call, which made "testWrite" as a
        // directory next to the card's files folder.
        assertTrue(new File(cardFiles.getParentFile(), "testWrite").isDirectory());

        File cardApk = apk(new File(CardShadow.card, "Download"), "com.example.game", 3, "game.apk");
        // A card path resolves to a document in the granted tree, and deleting that document goes
        // through the provider and removes the real file.
        DocumentFile document = AppUtils.getDocumentFile(cardApk.getPath(), activity);
        assertEquals("game.apk", document.getName());
        assertTrue(document.delete());
        assertFalse(cardApk.exists());
        // A path on neither volume has no document.
        assertNull(AppUtils.getDocumentFile("/elsewhere/none.apk", activity));
    }
}
