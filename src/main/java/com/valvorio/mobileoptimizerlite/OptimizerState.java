/*
 * Holds process-wide static state that the screens read and write directly: boolean flags, a
 * counter, a released-memory figure, a shared typeface and a fixed map of package and process
 * names. Nothing needs an instance, and values last only as long as the process. UsageMonitor
 * reads and clears cleanDonePending, cleanResultReady and cleanedState to decide when the cleaning
 * result appears on the home screen.
 */
package com.valvorio.mobileoptimizerlite;

import android.graphics.Typeface;

import java.util.HashMap;

public class OptimizerState {

    /**
     * Neither this map nor title is initialised here, so both start null.
     */
    protected static HashMap<Integer, String> selectedProcesses;
    protected static String title;
    /**
     * Static fields start at 0.0 and false until some screen sets them.
     */
    public static double releasedMemoryMb;
    public static boolean resetFlag;
    public static boolean statusFlag;
    public static boolean cleanResultReady;
    public static boolean scanPending;
    public static boolean refreshTips;
    public static boolean actionTaken;
    public static boolean coolerVisited;
    public static boolean refreshNeeded;
    public static boolean updateFlag;
    /**
     * Must be true together with cleanResultReady for updateRippleState to show the result; both
     * are cleared once it is shown.
     */
    public static boolean cleanDonePending;
    /**
     * Set by UsageMonitor after it shows the cleaning result and cleared by its next
     * updateRippleState call, which restores the normal view.
     */
    public static boolean cleanedState;
    /**
     * Set when the done image is tapped, just before the CPU cooler screen opens.
     */
    public static boolean cleanDoneShown;
    /**
     * Starts at 0 for each new process, since the field is static.
     */
    public static int interstitialsShown = 0;
    public static Typeface typeface;
    // Processes that are never killed
    public static final HashMap<String, String> skipProcesses = new HashMap<String, String>()
    {{
        // Every value is the same marker string; final fixes only the reference, so the map itself
        // can still be changed.
        put("com.valvorio.mobileoptimizerlite", "skip");
        put("com.android.systemui", "skip");
        put("com.android.phone", "skip");
        put("com.android.settings", "skip");
        put("com.android.smspush", "skip");
        put("com.android.email", "skip");
        put("android.process.acore", "skip");
        put("com.sec.phone", "skip");
        put("com.sec.spp.push", "skip");

        put("com.google.process.gapps", "skip");
        put("com.google.process.location", "skip");
        put("com.google.android.gms", "skip");
        put("com.google.android.ext.services", "skip");
        put("android.process.media", "skip");
        put("com.sec.android.app.sysscope", "skip");
        // Repeats a key added above; HashMap.put replaces the value, so the map keeps one entry
        // for it.
        put("com.sec.phone", "skip");
        put("com.sec.android.widgetapp.digitalclock", "skip");

        put("com.sec.android.app.factorymode", "skip");
        put("com.sec.android.app.launcher", "skip");
        put("com.sec.android.inputmethod", "skip");
        put("com.android.inputmethod.latin", "skip");
        put("com.sec.android.provider.logsprovider", "skip");
        put("com.sec.android.app.twdvfs", "skip");
        put("com.android.server.device.enterprise:remote", "skip");
        put("com.android.server.vpn.enterprise:remote", "skip");
        put("com.sec.factory", "skip");
        put("com.sec.chaton", "skip");
        put("com.sec.android.app.controlpanel", "skip");
        put("com.sec.android.app.samsungapps.una2", "skip");
        put("com.android.defcontainer", "skip");
        put("com.android.deskclock", "skip");
        put("com.google.android.partnersetup", "skip");
        put("com.android.keychain", "skip");
        put("com.android.externalstorage", "skip");
        put("com.android.documentsui", "skip");
    }};
}
