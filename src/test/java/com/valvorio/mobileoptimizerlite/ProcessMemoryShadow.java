package com.valvorio.mobileoptimizerlite;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Debug;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Host gap: Robolectric answers getProcessMemoryInfo with null. This shadow gives each pid the PSS
 * that the test set, and records every killBackgroundProcesses call.
 */
@Implements(ActivityManager.class)
public class ProcessMemoryShadow extends ShadowActivityManager {
    static final HashMap<Integer, Integer> pssKb = new HashMap<Integer, Integer>();
    static final ArrayList<String> killed = new ArrayList<String>();
    /** Run once, on the caller's thread, at the next memory query. */
    static Runnable onNextQuery;

    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        Runnable hook = onNextQuery;
        onNextQuery = null;
        if (hook != null) hook.run();
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) {
            infos[i] = new Debug.MemoryInfo();
            Integer pss = pssKb.get(pids[i]);
            infos[i].otherPss = pss == null ? 0 : pss;
        }
        return infos;
    }

    @Implementation
    protected void killBackgroundProcesses(String packageName) {
        killed.add(packageName);
    }

    /** Clears what earlier tests set. */
    static void clear() {
        pssKb.clear();
        killed.clear();
        onNextQuery = null;
        shadowOf(activityManager()).setProcesses(new ArrayList<ActivityManager.RunningAppProcessInfo>());
    }

    static ActivityManager activityManager() {
        return (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
    }

    /** Runs processes with their PSS; each is an installed app, labelled after its last name part if new. */
    static void runProcesses(Object... pidNamePss) {
        ArrayList<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<ActivityManager.RunningAppProcessInfo>();
        for (int i = 0; i < pidNamePss.length; i += 3) {
            String name = (String) pidNamePss[i + 1];
            ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                    name, (Integer) pidNamePss[i], new String[]{name});
            processes.add(process);
            pssKb.put((Integer) pidNamePss[i], (Integer) pidNamePss[i + 2]);
            try {
                // Installed already, with its sizes: kept as it is.
                RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(name, 0);
                continue;
            } catch (Exception e) {
            }
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            info.applicationInfo.nonLocalizedLabel = name.substring(name.lastIndexOf('.') + 1);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        shadowOf(activityManager()).setProcesses(processes);
    }
}
