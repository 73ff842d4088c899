/*
 * Scans running processes on a background task, lists each with its memory use and service uptime,
 * and lets the user mark processes or stop one from a row's dialog. onCreate either starts
 * CoolDownTask or, when the last cool-down was within 40 seconds, shows a finished state with a
 * Done button. The task merges running services, app processes and ps output into a pid-to-name
 * map, posts each kept process to the UI thread through addApp, and builds the adapter on its
 * first progress update. addApp and the row checkboxes both change
 * OptimizerState.selectedProcesses and the static totalMemoryMb, and the clean button opens
 * CleanFinishActivity with that selection in place. Once results show, a handler advances uptimes
 * every 5 seconds until onStop or goBack removes it.
 */
package com.valvorio.mobileoptimizerlite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.crash.FirebaseCrash;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Lists running processes with their memory use and lets the user pick which to stop;
 * OptimizerState.selectedProcesses maps each selected pid to its process name and is the single
 * record of the selection.
 */
@SuppressLint({"NewApi", "UseSparseArrays"})
public class CpuCoolDownActivity extends Activity {

    // Row model filled once by addApp. The icon starts null and is set by the row's icon task,
    // startTime holds milliseconds since a started service became active (0 when the process had
    // none) and is advanced by updateRunnable, and pid is what the row's free action signals.
    protected class AppItem {
        protected Drawable icon;
        protected String name;
        protected String summary;
        protected long startTime;
        /**
         * Proportional set size from Debug.MemoryInfo converted from KB to MB and kept unrounded;
         * rounding happens only in the row text and in the checkbox total.
         */
        protected double memoryMb; // MB
        protected String packageName;
        protected int pid;
    }
    // Sum in MB of the checked rows. It is static, so it outlives this instance;
    // CoolDownTask.onPreExecute zeroes it before each scan so addApp's additions start from 0.
    protected static double totalMemoryMb;
    // Binds AppItem rows and is also the listener on every row checkbox, so a toggle updates the
    // shared selection and the total directly.
    protected class AppAdapter extends ArrayAdapter<AppItem> implements
            CompoundButton.OnCheckedChangeListener {
        private ArrayList<AppItem> items;
        /**
         * One holder field shared by all rows; getView points it at the current row's holder
         * before using it, and each icon task copies it when started, so later reassignment
         * doesn't change which row a running task updates.
         */
        private ViewHolder holder;
        /**
         * Written by each icon task's background work and read right after; all icon tasks of this
         * adapter share it.
         */
        PackageInfo packageInfo;

        public AppAdapter(Context context, int textViewResourceId,
                          ArrayList<AppItem> objects) {
            super(context, textViewResourceId, objects);
            // Keeps the very list the adapter wraps, so items.get(position) sees entries appended
            // to apps by addApp.
            this.items = objects;
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
          try{
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.app_row_list, parent, false);

                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.app_icon);
                holder.nameView = (TextView) convertView.findViewById(R.id.app_name);
                holder.runningInfoView = (TextView) convertView.findViewById(R.id.running_info);
                holder.startTimeView = (TextView) convertView.findViewById(R.id.process_start_time);
                holder.memoryView = (TextView) convertView.findViewById(R.id.app_memory);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkfile);
                holder.row=(LinearLayout) convertView.findViewById(R.id.app_row);
                // The tag lets a recycled view skip the findViewById lookups, and the list's item
                // click listener reads the holder back from it.
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();

            }
            final AppItem appItem = items.get(position);


            if (appItem != null) {
                // Detach the listener before setting the checked state: on a recycled row
                // setChecked would otherwise call onCheckedChanged with the previous row's item
                // still in the tag and add or remove it from the selection and total.
                holder.checkBox.setOnCheckedChangeListener(null);
                // The checked state comes only from whether this pid is in selectedProcesses,
                // never from what the recycled checkbox showed.
                if(OptimizerState.selectedProcesses.get(appItem.pid) != null) {
                    holder.checkBox.setChecked(true);

                } else {
                    holder.checkBox.setChecked(false);

                }
                // onCheckedChanged and the item click dialog read the AppItem back from this tag.
                holder.checkBox.setTag(appItem);
                // The icon task compares this position with the one it was started for to tell
                // whether the holder still shows its row.
                holder.position = position;
                holder.packageName = appItem.packageName;
                holder.pid = appItem.pid;
                if (appItem.icon != null) {
                    // setBackground exists from API 16; older levels only have
                    // setBackgroundDrawable.
                    if (Build.VERSION.SDK_INT > 15) {
                        holder.icon
                                .setBackground(appItem.icon);
                    } else {
                        holder.icon
                                .setBackgroundDrawable(appItem.icon);
                    }

                } else {
                    // Rows without a loaded icon show the default icon until their icon task
                    // finishes.
                    if (Build.VERSION.SDK_INT > 15) {
                        holder.icon
                                .setBackground(defaultIcon);
                    } else {
                        holder.icon
                                .setBackgroundDrawable(defaultIcon);
                    }

                }
                holder.nameView.setText(appItem.name);
                holder.runningInfoView.setText(appItem.summary);
                holder.startTimeView.setText(AppUtils.formatDuration(appItem.startTime));
                // One decimal place: 12.345 MB becomes round(123.45) = 123, then 12.3 MB.
                holder.memoryView.setText(String.valueOf(Math.round(appItem.memoryMb*10)/10.0)+" MB");


                // Icons load lazily each time an icon-less row is shown; the static outOfMemory
                // flag turns this off for the rest of the process.
                if (appItem.icon == null) {
                    if(!outOfMemory) {
                        // Loads the app icon in the background and shows it if the row was not reused meanwhile
                        new AsyncTask() {
                            private ViewHolder holder;

                            @Override
                            protected Object doInBackground(Object[] params) {
                                // The raw AsyncTask hands over an Object[]; the cast holds because
                                // execute below is given a ViewHolder[].
                                return loadIcon((ViewHolder[])params);

                            }

                            // Returns defaultIcon when the package can't be found, or null when
                            // loading its icon throws; a null result clears the background and
                            // leaves appItem.icon null, so the next getView for that row starts
                            // another load.
                            protected Drawable loadIcon(ViewHolder... params) {
                                this.holder = params[0];
                                try {
                                    packageInfo = packageManager
                                            .getPackageInfo(this.holder.packageName,
                                                    0);
                                } catch (PackageManager.NameNotFoundException e1) {
                                    return defaultIcon;

                                }
                                try {
                                    lastLoadedIcon = packageInfo.applicationInfo
                                            .loadIcon(packageManager);
                                } catch (Exception e) {
                                    lastLoadedIcon = null;
                                }
                                return lastLoadedIcon;
                            }
                            @Override
                            protected void onPostExecute(Object result) {
                                showIcon((Drawable)result);
                            }

                            protected void showIcon(Drawable result) {
                                super.onPostExecute(result);
                                // If the view was recycled for another row while loading,
                                // holder.position has changed and the icon is neither shown nor
                                // cached.
                                if (this.holder.position == position) {
                                    try {
                                        if (Build.VERSION.SDK_INT > 15) {
                                            holder.icon.setBackground(result);
                                        } else {
                                            holder.icon.setBackgroundDrawable(result);
                                        }
                                        // Caching on the item stops getView from starting another
                                        // task for this row.
                                        appItem.icon = result;
                                    } catch (OutOfMemoryError u) {
                                        outOfMemory = true;
                                        CpuCoolDownActivity.this.finish();
                                    }

                                }
                            }

                        }

                                .execute(new ViewHolder[]{holder});
                    }
                }

                // Reattached only once the checked state and tag match this row.
                holder.checkBox.setOnCheckedChangeListener(this);


            }
          } catch (Exception e){
          }
            return convertView;
        }

        @Override
        public void onCheckedChanged(CompoundButton check, boolean bln) {
          try{
            AppItem appItemLocal = (AppItem) check.getTag();
            if (check.isChecked()) {
                OptimizerState.selectedProcesses.put(appItemLocal.pid, appItemLocal.packageName);
                cleanButton.setText(getString(R.string.free_memory)+"   (" + String.valueOf(Math.round(totalMemoryMb+appItemLocal.memoryMb)) + " MB)");
                totalMemoryMb = Math.round(totalMemoryMb+appItemLocal.memoryMb);
            } else {
                OptimizerState.selectedProcesses.remove(appItemLocal.pid);
                cleanButton.setText(getString(R.string.free_memory)+ "   (" + String.valueOf(Math.round(totalMemoryMb-appItemLocal.memoryMb)) + " MB)");
                totalMemoryMb = Math.round(totalMemoryMb-appItemLocal.memoryMb);
            }
          } catch (Exception e){
          }
        }
    }
    // Per-row view cache stored as the row's tag; pid and packageName let the dialog's free action
    // kill the row's process without going through the AppItem.
    class ViewHolder {
        int position;
        String packageName;
        ImageView icon;
        TextView nameView;
        TextView runningInfoView;
        TextView startTimeView;
        TextView memoryView;
        CheckBox checkBox;
        int pid;
        LinearLayout row;

    }
    // Becomes non-null the first time onStop starts the overlay service, which keeps it from
    // starting again for this instance.
    private ArrayList<String> overlayMessages;
    private Drawable lastLoadedIcon;
    private Drawable defaultIcon;
    // Process names to leave out of the list, from the "exception_list" preference map or
    // OptimizerState.skipProcesses when none is saved; only whether a key is present is checked.
    private HashMap<String,String> exceptionList;
    // Static, so only the first scan failure after the class loads is sent to FirebaseCrash.
    private static int crashReportCount;
    private static boolean outOfMemory;
    // Set when the user opens an app's settings from a row dialog; onStop consumes it.
    private boolean overlayRequested;
    private AdView adView;
    private TextView temperatureLabel;
    private TextView temperatureValue;
    // Created in showResults to post updateRunnable; it stays null until a scan finishes, so
    // onStart posts nothing before then.
    private Handler handler;
    private Button cleanButton;
    // Last reading taken by updateTemperature, passed to CleanFinishActivity; stays 0 when no
    // reading was made.
    private int cpuTemperature;
    // Milliseconds since the time stored under the "cpu_cooldown" preference.
    private long coolDownPeriod;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.app_cpu_cooldown);

        // Failures in analytics setup are ignored so the screen still loads.
        try {
            ((AppOptimizerLite) getApplication())
                    .getTracker(AppOptimizerLite.TrackerName.APP_TRACKER);


            // With the "analytics" preference (default true) turned off, Google Analytics app
            // opt-out is switched on.
            if (!AppUtils.getBooleanPref(CpuCoolDownActivity.this,"analytics", true)) {
                if (!GoogleAnalytics.getInstance(this).getAppOptOut()) {
                    GoogleAnalytics.getInstance(this).setAppOptOut(true);
                }
            }



        } catch (Exception e1) {
        }

        try {
            if (Build.VERSION.SDK_INT >= 21) {
                // The two-argument getDrawable with a theme exists from API 21; older levels use
                // the one-argument form.
                defaultIcon = getResources().getDrawable(R.drawable.default_app_icon, null);

            } else {
                defaultIcon = getResources().getDrawable(R.drawable.default_app_icon);
            }
            // Holds the default until an icon task replaces it.
            lastLoadedIcon = defaultIcon;
        } catch (Resources.NotFoundException e) {
        }
        // A fresh selection for each creation; addApp fills it during a scan and the finished
        // branch below sets it to null.
        OptimizerState.selectedProcesses = new HashMap<Integer,String>();
        temperatureLabel = (TextView) findViewById(R.id.textView1);
        temperatureValue = (TextView) findViewById(R.id.textView2);

        try {

            // With no saved time the default 0 makes the period the full epoch time, so a scan
            // runs; a time saved 30 s ago gives 30000, which is not over 40000, so the finished
            // state shows.
            coolDownPeriod = System.currentTimeMillis() - AppUtils.getLongPref(this,"cpu_cooldown", 0L);

            // cleanDoneShown also forces the finished state once; it is reset at 309 so the next
            // creation scans again once 40 s have passed.
            if (coolDownPeriod > 40000 && !OptimizerState.cleanDoneShown) {
                CoolDownTask cleanTask = new CoolDownTask();
                cleanTask.execute(new Void[0]);
            } else {
                if(OptimizerState.cleanDoneShown) {
                    // After a finished clean the title reverts to the app name.
                    TextView title = (TextView) findViewById(R.id.titletext);
                    title.setText(R.string.app_name);
                }
                OptimizerState.cleanDoneShown = false;
                final ProgressBar loadingBar = (ProgressBar) findViewById(R.id.progressBar1);
                loadingBar.setVisibility(View.VISIBLE);
                NativeExpressAdView bannerView = (NativeExpressAdView) findViewById(R.id.adView);
                bannerView.setVisibility(View.VISIBLE);
                // The loading bar stays up only until the native ad reports it has loaded.
                bannerView.setAdListener(new AdListener() { @Override public void onAdLoaded() { super.onAdLoaded(); loadingBar.setVisibility(View.GONE); } });
                

                bannerView.loadAd(AppUtils.buildAdRequest());
                // Without a network connection the bar is hidden at once instead of waiting on
                // onAdLoaded.
                if (!AppUtils.isNetworkConnected(this)) {
                    loadingBar.setVisibility(View.GONE);
                }
                ProgressBar loadProgress = (ProgressBar) findViewById(R.id.progress_loader);
                loadProgress.setVisibility(View.GONE);

                cleanButton = (Button) findViewById(R.id.clean_btn);
                // In this state the button reads Done, and because the selection is nulled below,
                // onClickCleanBtn only goes back.
                cleanButton.setText(R.string.done);
                cleanButton.setVisibility(View.VISIBLE);
                temperatureValue.setTextSize(20);
                temperatureValue.setText(R.string.just_optimized);

                Animation fadeAnim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
                cleanButton.startAnimation(fadeAnim);
                temperatureValue.setVisibility(View.VISIBLE);
                temperatureValue.startAnimation(fadeAnim);
                // A null selection is what marks the finished state for onClickCleanBtn.
                OptimizerState.selectedProcesses = null;

            }
        } catch (Exception e) {
            // Any failure while choosing the state falls back to a scan.
            CoolDownTask cleanTask = new CoolDownTask();
            cleanTask.execute(new Void[0]);
        }
        OptimizerState.coolerVisited = true;

    }



    // Scans processes off the UI thread. Each published value comes from progressCount, where 0
    // makes updateProgress build the list and later values refresh it, and onPostExecute then
    // wires row clicks, the button and the uptime timer. It is a raw AsyncTask, so each callback
    // casts its Object arrays.
    class CoolDownTask extends AsyncTask {
        int appCount;
        TextView titleView;
        /**
         * Post-incremented at each publishProgress, so the first value published is always 0.
         */
        int progressCount;
        /**
         * Item found by the latest free click; shared by every dialog opened from this task's
         * list.
         */
        AppItem selectedApp;
        /**
         * Found in updateProgress; it stays null when no progress was published, and showResults
         * then leaves the bar alone.
         */
        ProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            // Each scan restarts the static total so addApp's additions don't pile onto the
            // previous scan's sum.
            totalMemoryMb = 0;
            titleView = (TextView) findViewById(R.id.titletext);
        }

        @Override
        protected Object doInBackground(Object[] params) {

            return collectProcesses((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResults((Void) result);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            updateProgress((Integer[]) values);
        }

        protected void showResults(Void result) {
            // onPostExecute already runs on the UI thread, so runOnUiThread runs this body
            // straight away.
            CpuCoolDownActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  try{
                    // Row clicks are only wired when at least one process was listed.
                    if (apps != null) {
                        if(!apps.isEmpty()) {
                            if (appList != null) {
                                appList.scheduleLayoutAnimation();
                                appList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> arg0, final View view, int arg2, long arg3) {
                                        // The holder comes from the tag set in getView; views
                                        // without one are ignored.
                                        final ViewHolder holder = (ViewHolder) view.getTag();
                                        if (holder != null) {
                                            OptimizerState.actionTaken = true;


                                            final Dialog dialog = AppUtils.createDialog(CpuCoolDownActivity.this, R.layout.custom_dialog_1, true);

                                            try {

                                                ((TextView) dialog.findViewById(R.id.app_name)).setText((holder.nameView.getText().toString()));
                                                ((TextView) dialog.findViewById(R.id.app_name)).setSelected(true);
                                                // The icon may still be null if the row's icon task
                                                // hasn't finished, which leaves the dialog's icon
                                                // blank.
                                                AppItem appItemLocal = (AppItem) holder.checkBox.getTag();
                                                if (Build.VERSION.SDK_INT > 15) {
                                                    ((ImageView) dialog.findViewById(R.id.app_icon))
                                                            .setBackground(appItemLocal.icon);

                                                } else {
                                                    ((ImageView) dialog.findViewById(R.id.app_icon))
                                                            .setBackgroundDrawable(appItemLocal.icon);
                                                }
                                                ((TextView) dialog.findViewById(R.id.free)).setOnClickListener(new View.OnClickListener() {

                                                    @Override
                                                    public void onClick(View clicked) {

                                                        try {
                                                            // Looks for the first adapter item with the row's
                                                            // package name; if none matches, selectedApp keeps
                                                            // its earlier value.
                                                            for (int ii = 0; ii < adapter.getCount(); ii++) {
                                                                AppItem appItemLocal = adapter
                                                                        .getItem(ii);
                                                                if (appItemLocal.packageName
                                                                        .contentEquals(holder.packageName)) {
                                                                    selectedApp = appItemLocal;
                                                                    break;
                                                                }
                                                            }
                                                            // The checkbox listener is attached, so unchecking
                                                            // removes the pid from the selection and subtracts
                                                            // its memory from the total before the process is
                                                            // killed.
                                                            holder.checkBox.setChecked(false);
                                                        } catch (Exception e) {
                                                        } finally {
                                                            try {
                                                                // Runs in finally so the kill animation still starts
                                                                // when the lookup above threw.
                                                                if(adapter != null) {
                                                                    // Kept per click, as a later free overwrites selectedApp.
                                                                    final AppItem freedApp = selectedApp;
                                                                    // The process is killed only when the row's
                                                                    // animation ends, so the row animates out before it
                                                                    // is removed.
                                                                    final Animation anim= AppUtils.getRandomAnimation(CpuCoolDownActivity.this);
                                                                    anim.setAnimationListener(new Animation.AnimationListener() {
                                                                        @Override
                                                                        public void onAnimationStart(Animation animation) {

                                                                        }

                                                                        @Override
                                                                        public void onAnimationEnd(Animation animation) {

                                                                            CpuCoolDownActivity.this.runOnUiThread(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                                                                                    try {
                                                                                        // Signal 9 is SIGKILL for the row's pid, then
                                                                                        // killBackgroundProcesses is asked to stop the
                                                                                        // package; the item is removed only after both, so
                                                                                        // if either throws the row stays listed.
                                                                                        android.os.Process.sendSignal(holder.pid, 9);
                                                                                        am.killBackgroundProcesses(holder.packageName);
                                                                                        adapter.remove(freedApp);
                                                                                        adapter.notifyDataSetChanged();

                                                                                    } catch (Exception e) {
                                                                                    }
                                                                                }
                                                                            });



                                                                        }

                                                                        @Override
                                                                        public void onAnimationRepeat(Animation animation) {

                                                                        }
                                                                    });
                                                                    view.startAnimation(anim);
                                                                }
                                                            } catch (Exception e) {
                                                            }

                                                        }

                                                        dialog.dismiss();

                                                    }
                                                });
                                                ((TextView) dialog.findViewById(R.id.app_info)).setOnClickListener(new View.OnClickListener() {

                                                    @Override
                                                    public void onClick(View view) {

                                                        // Opening settings sets overlayRequested so onStop
                                                        // can start the overlay service as the screen goes
                                                        // to the background.
                                                        AppUtils.openAppSettings(CpuCoolDownActivity.this, holder.packageName);
                                                        overlayRequested = true;
                                                        dialog.dismiss();

                                                    }
                                                });
                                            } catch (Exception e) {
                                            }

                                            dialog.show();

                                        }
                                    }
                                });
                            }
                        }

                    }
                    // Restores the title from the loading percentage set during the scan.
                    if(titleView != null) {
                        titleView.setText(R.string.cpu_cooler);
                    }
                    if(progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    // In the scan path onCreate never assigned cleanButton, so it is fetched here;
                    // it now reads cool_down, and onClickCleanBtn acts on the selection.
                    cleanButton = (Button) findViewById(R.id.clean_btn);
                    cleanButton.setText(R.string.cool_down);
                    cleanButton.setVisibility(View.VISIBLE);

                    Animation fadeAnim = AnimationUtils.loadAnimation(CpuCoolDownActivity.this, R.anim.fade_in);
                    cleanButton.startAnimation(fadeAnim);
                    // The temperature is read once per completed scan.
                    updateTemperature();
                    handler = new Handler();
                    // The first uptime tick comes 5 s after results show; updateRunnable then
                    // reposts itself.
                    handler.postDelayed(updateRunnable, 5000);
                  } catch (Exception e) {
                      FirebaseCrash.report(e);
                  }
                }
            });
        }


        /**
         * Builds a pid-to-name map from started running services (their pids only on API levels
         * above 23) and from running app processes other than this app's own; when both give
         * nothing, ps lines matched against installed package names fill it. ps output also
         * supplies usersMap, which filters processes on API 23 and below. Each remaining pid gets
         * its memory and label read and is passed to addApp.
         */
        protected Void collectProcesses(@SuppressWarnings("unused") Void... unused) {
          try{
            exceptionList = AppUtils.loadMap(CpuCoolDownActivity.this,"exception_list");
            if(exceptionList == null) {
                // Without a saved map the default skip set is used.
                exceptionList = OptimizerState.skipProcesses;
            }
            String running = getString(R.string.running);
            apps = new ArrayList<AppItem>();
            Map<String, String> usersMap = new HashMap<String, String>();
            Map<String, Long> timesMap = new HashMap<String, Long>();
            packageManager = CpuCoolDownActivity.this.getPackageManager();
            // ps output lines, used for the fallback map and for usersMap.
            ArrayList<String> pslist = ShellUtils.runCommand(
                    new String[]{"ps"});
            if (pslist != null) {
                // Drops the ps header line; an empty result throws here and the outer catch ends
                // the scan.
                pslist.remove(0);
            }
            // TreeMap, so pids are visited in ascending order; a pid reported by both sources
            // keeps the name from the later one.
            Map<Integer, String> processesMap = new TreeMap<Integer, String>();
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            // At most 100 services are returned.
            List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(100);
            for (int j = 0; j < services.size(); j++) {
                try {
                    ActivityManager.RunningServiceInfo info = services.get(j);
                    // For started services, time since activeSince in milliseconds keyed by
                    // process name; a later service in the same process overwrites an earlier one.
                    if (info.started) {
                        timesMap.put(info.process,
                                SystemClock.elapsedRealtime()
                                        - info.activeSince);
                    }
                    if (Build.VERSION.SDK_INT > 23) {
                        processesMap.put(info.pid, info.process);
                    }
                } catch (Exception e) {
                }
            }
            List<ActivityManager.RunningAppProcessInfo> procmanagers = am
                    .getRunningAppProcesses();

            // This app's own processes are left out by package name prefix.
            for (int g = 0; g < procmanagers.size(); g++) {
                if (!procmanagers.get(g).processName
                        .startsWith("com.valvorio.mobileoptimizerlite"))
                    processesMap.put(procmanagers.get(g).pid,
                            procmanagers.get(g).processName);
            }


            // Fallback only when neither system query produced a process.
            if (processesMap.size() == 0) {
                try {
                    ShellUtils.runCommand(
                            new String[]{"ps"});

                    Map<String, Integer> psMap = new HashMap<String, Integer>();

                    // A line such as "u0_a85 2345 ... com.example.app" maps com.example.app to
                    // 2345: column 1 is the pid and the last column the name. Lines starting with
                    // root are skipped and lines that don't parse are ignored.
                    for (String ps : pslist) {
                        try {
                            if (!ps.startsWith("root")) {
                                String[] split = ps
                                        .split("\\s+");
                                psMap.put(split[split.length - 1], Integer.valueOf(split[1]));
                            }
                        } catch (Exception e) {
                        }
                    }
                    List<ApplicationInfo> pConList= packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                    for (ApplicationInfo info: pConList) {
                        try {
                        // Only installed packages whose name equals a ps process name are added.
                        if (psMap.get(info.packageName) != null) {
                            processesMap.put(psMap.get(info.packageName), info.packageName);
                          }
                       } catch (Exception e) {
                       }
                    }
                } catch (Exception e) {
                }
            }
            // usersMap records the ps user column for process names whose ps pid and name both
            // match processesMap; root-owned lines never enter it.
            try {
                for (String ps : pslist) {
                    if (!ps.startsWith("root")) {
                        String[] split = ps
                                .split("\\s+");
                        if (processesMap.get(Integer.valueOf(split[1])) != null) {
                            if (split[split.length - 1].contentEquals(processesMap.get(Integer.valueOf(split[1])))) {
                                usersMap.put(split[split.length - 1],
                                        split[0]);
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
            Collection<Integer> pids = processesMap.keySet();
            // Counts every pid, including those skipped below, and is the denominator of the
            // progress percentage.
            appCount = pids.size();
            Iterator<Integer> iterator = pids.iterator();
            while (iterator.hasNext()) {
                String appLabel = "";
                int pid = iterator.next();
                // Excluded names still publish progress so the percentage keeps moving.
                if (processesMap.get(pid) != null
                        && exceptionList != null
                        && exceptionList
                        .get(processesMap.get(pid)) != null) {
                    publishProgress(new Integer[]{progressCount++});
                    continue;
                }
                if (processesMap.get(pid) != null) {
                    // On API 23 and below, once usersMap has entries, a process missing from it
                    // (root-owned or not matched in ps) is skipped.
                    if ((Build.VERSION.SDK_INT <= 23)
                            && (usersMap != null)
                            && (usersMap.size() > 0)
                            && (usersMap
                            .get(processesMap
                                    .get(pid)) == null)) {
                        publishProgress(new Integer[]{progressCount++});
                        continue;
                    }

                    // This app's own processes are skipped without publishing progress.
                    if(processesMap.get(pid).startsWith("com.valvorio.mobileoptimizerlite")){
                        continue;
                    }

                }
                int[] pids1 = {pid};
                Long startTime = 0L;
                String summary = "";
                // Without a started service the row gets no uptime (0) and an empty summary;
                // otherwise it shows the running text.
                if (timesMap.get(processesMap.get(pid)) == null) {
                    summary = "";
                } else {
                    startTime = timesMap.get(processesMap
                            .get(pid));
                    summary = running;
                }
                // Memory is queried one pid at a time, so the first entry of the result is this
                // pid's.
                Debug.MemoryInfo processMemoryInfo = am
                        .getProcessMemoryInfo(pids1)[0];
                try {
                    PackageInfo packageInfo = null;
                    // A process name that isn't an installed package throws here, and the row is
                    // labelled with the raw process name instead.
                    try {
                        packageInfo = packageManager
                                .getPackageInfo(processesMap
                                                .get(pids1[0]),
                                        0);
                    } catch (Exception e) {
                        // Without package info the process name is shown
                        appLabel = processesMap.get(pids1[0]);
                        // The process named system is left out without publishing progress.
                        if (appLabel.contentEquals("system")) {
                            continue;
                        }
                    }
                    if (packageInfo != null) {
                        appLabel = packageInfo.applicationInfo
                                .loadLabel(packageManager).toString();
                    }
                    // getTotalPss is in KB: 51200 KB / 1024 = 50.0 MB.
                    double memory = processMemoryInfo.getTotalPss() / 1024d;
                    // addApp only queues the append on the UI thread; the progress message posted
                    // next runs after it.
                    addApp(appLabel, summary, memory,
                            processesMap.get(pids1[0]), startTime, pids1[0]);
                    publishProgress(new Integer[]{progressCount++});
                } catch (Exception e) {
                }
            }

            // Clears the scan's working maps and the ps lines.
            if(timesMap != null) {
                timesMap.clear();
            }
            if(usersMap != null) {
                usersMap.clear();
            }
            if(pslist != null) {
                pslist.clear();
            }


        } catch (Exception e) {
            // crashReportCount is post-incremented, so only the first failure after the class
            // loads is reported.
            if (crashReportCount++ < 1) {
                FirebaseCrash.report(e);
            }
        }
            return null;


        }

        /**
         * Runs on the UI thread for each published value.
         */
        protected void updateProgress(Integer... values) {
          try{
            // The first value, 0, finds the views and builds the adapter over the shared apps
            // list; later values refresh it and show a percentage.
            if (values[0] == 0) {
                appList = (ListView) findViewById(R.id.app_check_list);
                titleView = (TextView) findViewById(R.id.titletext);
                progressBar = (ProgressBar) findViewById(R.id.progress_loader);
                progressBar.setVisibility(View.VISIBLE);
                titleView.setText(getString(R.string.loading));
                adapter = new AppAdapter(CpuCoolDownActivity.this,
                        R.layout.app_row_list, apps);
                appList.setCacheColorHint(0);
                appList.setAdapter(adapter);
            } else {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    // Long arithmetic: value 10 with appCount 40 gives 1000 / 40 = 25 %. appCount
                    // is at least 1 whenever a value is published, since values come only from the
                    // pid loop.
                    long progress = (values[0] * 100L) / appCount;
                    titleView.setText(getString(R.string.loading) + "  " + progress + " %");
                }

            }
        } catch (Exception e) {
          }
      }

    }
    private ListView appList;
    private ArrayList<AppItem> apps;
    private AppAdapter adapter;
    private PackageManager packageManager;
    private RelativeLayout menuLayout;
    // Orders items by ascending memory; it returns -1 when the first is less than or equal to the
    // second, so it never returns 0.
    private static Comparator<AppItem> memoryComparator = new Comparator<AppItem>() {
        @Override
        public int compare(AppItem object1, AppItem object2) {
            return compareByMemory(object1, object2);
        }
        public int compareByMemory(AppItem object1, AppItem object2) {

            if(object1.memoryMb <= object2.memoryMb){
                return -1;
            } else {
                return 1;
            }
        }

    };
    // Orders items by name, ignoring case.
    private static Comparator<AppItem> nameComparator = new Comparator<AppItem>() {
        @Override
        public int compare(AppItem object1, AppItem object2) {
            return compareByName(object1, object2);
        }
        public int compareByName(AppItem object1, AppItem object2) {
            return object1.name.compareToIgnoreCase(object2.name);
        }

    };


        // Appends on the UI thread so the adapter's backing list, the selection and the total are
        // changed only there, as the row toggles change them; the icon is left null and loaded
        // when the row is shown.
        private void addApp(final String name, final String summary, final double memoryMb,   final String packageName, final long startTime,  final int pid) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AppItem appItem = new AppItem();
                        appItem.name = name;
                        appItem.summary = summary;
                        appItem.startTime = startTime;
                        appItem.memoryMb = memoryMb;
                        appItem.packageName = packageName;
                        appItem.pid = pid;

                        apps.add(appItem);
                        // Every listed process starts checked, so each one adds its memory to the
                        // total and its pid to the selection.
                        totalMemoryMb += memoryMb;
                        OptimizerState.selectedProcesses.put(pid, packageName);
                    } catch (Exception e) {
                    }
                }
            });

        }

    // Advances each row's uptime by the 5 s tick instead of re-reading services, reposts itself
    // and refreshes the list. If adapter is null the loop throws before the repost, so ticking
    // stops, though the refresh in finally is still tried.
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
          try{
            for (int i = 0; i < adapter.getCount(); i++) {
                AppItem appItem = adapter
                        .getItem(i);
                // Rows with no started service keep startTime 0.
                if (appItem.startTime > 0) {
                    appItem.startTime = appItem.startTime + 5000;
                }
            }
            handler.postDelayed(this, 5000); // Schedule the next update in 5 seconds

          } catch (Exception e){
          } finally{
              try{
                  if(adapter != null) {
                      adapter.notifyDataSetChanged();
                  }
              } catch (Exception e) {
              }
          }


        }
    };
    // Reads the CPU thermal zone through the shell and shows it; with no reading it shows the
    // cooler text instead.
    private void updateTemperature() {
      try{

        ArrayList<String> output = ShellUtils.runCommand(
                new String[]{"sh", "-c", "cat /sys/class/thermal/thermal_zone0/temp"});
        // Falls back to a second thermal path only when the first command returns null.
        if (output == null) {

            output = ShellUtils.runCommand(
                    new String[]{"sh", "-c", "cat /sys/devices/virtual/thermal/thermal_zone0/temp"});
        }
        if (output != null && output.size() > 0) {
            // Unparsable output becomes 0.
            int temperature = AppUtils.parseIntOr(output.get(0),0);
            // Readings above 1000 are treated as millidegrees: 45000 becomes 45, while 45 stays as
            // it is.
            if (temperature > 1000) {
                temperature = temperature / 1000;
            }

            cpuTemperature = temperature;
            temperatureLabel.setText(getString(R.string.cpu_temperature)+":");
            temperatureValue.setText(temperature + " °C");
            temperatureLabel.setVisibility(View.VISIBLE);
            temperatureValue.setVisibility(View.VISIBLE);
            Animation fadeAnim = AnimationUtils.loadAnimation(CpuCoolDownActivity.this, R.anim.fade_in_3);
            temperatureLabel.startAnimation(fadeAnim);
            temperatureValue.startAnimation(fadeAnim);


        } else {

            // With no reading the loader is hidden and the button and cooler text fade in.
            ProgressBar loadProgress = (ProgressBar) findViewById(R.id.progress_loader);
            loadProgress.setVisibility(View.GONE);

            cleanButton.setVisibility(View.VISIBLE);
            temperatureValue.setTextSize(20);
            temperatureValue.setText(R.string.cpu_cooler);

            Animation fadeAnim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
            cleanButton.startAnimation(fadeAnim);
            temperatureValue.setVisibility(View.VISIBLE);
            temperatureValue.startAnimation(fadeAnim);

        }


      } catch (Exception e) {
      }
    }

    // Stops the uptime ticks before finishing so the handler doesn't keep posting to a finished
    // screen.
    public void goBack(View v) {
      try{
        if (handler != null) {
            handler.removeCallbacks(updateRunnable);
        }
      } catch (Exception e) {
      }
        finish();
        overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.slide_out_left);
    }

    // A null selection means the finished state, so the button just goes back; an empty selection
    // shows a prompt instead of moving on.
    public void onClickCleanBtn(View v) {

      try{
        if(OptimizerState.selectedProcesses != null) {
            if (OptimizerState.selectedProcesses.size() == 0) {
                Toast.makeText(this, R.string.please_select, Toast.LENGTH_SHORT).show();
            } else {
                OptimizerState.actionTaken = true;
                OptimizerState.coolerVisited = true;
                // The selection is left in OptimizerState.selectedProcesses when this screen
                // finishes, and the last temperature read is passed along.
                Intent i = new Intent(this, CleanFinishActivity.class);
                i.putExtra("coolDownCpu", true);
                i.putExtra("cpuTemperature", cpuTemperature);
                startActivity(i);
                finish();
            }
        } else {
            goBack(null);
        }

      } catch  ( Exception e) {
      }
    }
    // Removes the menu overlay from its parent and clears the field, so later back presses fall
    // through to the default; on failure the field is still cleared.
    public void hideMenu(View v){
      try{
        if(menuLayout != null && menuLayout.getParent() != null) {
            Animation fadeAnim = AnimationUtils.loadAnimation(this, R.anim.fade_out_2);
            menuLayout.startAnimation(fadeAnim);
            ((ViewManager)menuLayout.getParent()).removeView(menuLayout);
            menuLayout = null;
        }
      } catch (Exception e) {
          menuLayout = null;
      }

    }
    @Override
    public void onBackPressed() {
     // Back closes the menu overlay first when one is attached; any failure falls back to the
     // default back action.
     try{
        if(menuLayout != null && menuLayout.getParent() != null) {
            hideMenu(null);
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.slide_out_left);
        }
     } catch (Exception e) {
        super.onBackPressed();
     }
    }


    // Returns false so menu items are never consumed here.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (AppUtils.getBooleanPref(CpuCoolDownActivity.this,"analytics", true)) {
            GoogleAnalytics.getInstance(CpuCoolDownActivity.this).reportActivityStart(
                    CpuCoolDownActivity.this);
        }
    try{
        // A pending refresh hides the button, empties the selection so addApp's puts start clean,
        // and runs a new scan.
        if(OptimizerState.refreshNeeded) {
        	OptimizerState.refreshNeeded = false;
        	if(cleanButton != null) {
        		cleanButton.setVisibility(View.GONE);
        	}
            OptimizerState.selectedProcesses.clear();
            CoolDownTask cleanTask = new CoolDownTask();
            cleanTask.execute(new Void[0]);
        } else {
            // Otherwise restarts the uptime ticks that onStop removed; handler is null before the
            // first scan finishes, so nothing is posted then.
            if (handler != null) {
                handler.postDelayed(updateRunnable, 5000);
            }
        }
    } catch (Exception e) {
    }

    }

    @Override
    protected void onStop(){
        if (AppUtils.getBooleanPref(CpuCoolDownActivity.this,"analytics", true)) {
            GoogleAnalytics.getInstance(CpuCoolDownActivity.this).reportActivityStop(
                    CpuCoolDownActivity.this);}
        super.onStop();
        // Ticks stop while the screen is not visible.
        try {
            if (handler != null) {
                handler.removeCallbacks(updateRunnable);
            }
            // Starts the overlay service after the user opened an app's settings, saving a
            // one-entry list under "overlay_mess" first; because overlayMessages is then non-null,
            // this happens at most once per instance.
            if(overlayRequested && overlayMessages == null) {
                overlayRequested = false;
                overlayMessages = new ArrayList<String>();
                overlayMessages.add("0");
                AppUtils.saveList(overlayMessages,this,"overlay_mess");
                startService(new Intent(this, OverlayWindowService.class));

            }
        } catch (Exception e) {
        }
    }
    @Override
    public void onResume() {
        super.onResume();
      try{
        // The lifecycle calls below reach the banner only when adView is set.
        if (adView != null) {
            adView.resume();
        }
      } catch (Exception e) {
          }

    }

    @Override
    public void onPause() {
      try{
        if (adView != null) {
            adView.pause();
        }
      } catch (Exception e) {
      }
        super.onPause();
    }

    @Override
    public void onDestroy() {
      try{
        if (adView != null) {
            adView.destroy();
        }
      } catch (Exception e) {
      }
        super.onDestroy();
    }
}
