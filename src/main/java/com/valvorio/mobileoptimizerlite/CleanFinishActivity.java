/*
 * Shows a progress screen while a background task picks other apps' processes and kills them, then
 * reports either the memory released or the CPU temperature drop. onCreate reads the intent extras
 * to choose cooling mode, sets fonts and an ad, and starts CleanupTask. The task builds
 * OptimizerState.selectedProcesses only when OptimizerState.scanPending is set, advances the
 * progress bar for about 7 seconds, sends kill signals, and then shows the result.
 * OptimizerState's static fields are shared with other code: releasedMemoryMb keeps adding up
 * across scans, and selectedProcesses is emptied after the result is shown.
 */
package com.valvorio.mobileoptimizerlite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Debug;
import android.os.Process;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.crash.FirebaseCrash;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@SuppressLint("NewApi")
public class CleanFinishActivity extends Activity {
	private TextView resultText,titleText;
	private ProgressBar progressBar;
	/**
	 * Set from the "coolDownCpu" and "cpuTemperature" extras; when true, the result shows the
	 * temperature drop instead of the memory total.
	 */
	private boolean coolingDown=false;
	private int initialTemperature=0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super .onCreate(savedInstanceState);
		setContentView(R.layout.clean_finish);
		
		// The returned tracker is discarded; the call only makes sure the app tracker exists.
		try{
			((AppOptimizerLite) getApplication()).getTracker(AppOptimizerLite.TrackerName.APP_TRACKER);
			// Opts out only when the "analytics" preference is false and the app is not already
			// opted out; nothing here opts back in.
			if(!AppUtils.getBooleanPref(CleanFinishActivity.this, "analytics", true) && !GoogleAnalytics.getInstance(this).getAppOptOut()){
				GoogleAnalytics.getInstance(this).setAppOptOut(true);
			}
		}catch(Exception e){}

		if (AppUtils.getBooleanPref(CleanFinishActivity.this, "ads", true)) {
			NativeExpressAdView adView=(NativeExpressAdView) findViewById(R.id.adView);
			adView.loadAd(AppUtils.buildAdRequest());
		}
		
		try{
			// getExtras returns null when the intent has no extras; the exception is then
			// swallowed and memory mode stays in effect.
			Bundle bundle=getIntent().getExtras();
			if(bundle.getBoolean("coolDownCpu",false)){
				coolingDown=true;
				initialTemperature=bundle.getInt("cpuTemperature",0);
			}
		}catch(Exception e){}
		
		progressBar=(ProgressBar) findViewById(R.id.progressBar1);
		resultText=(TextView) findViewById(R.id.textView1);
		titleText=(TextView) findViewById(R.id.titletext);
		
		AppUtils.applyBoldFont(titleText, this);
		AppUtils.applyFont(resultText, this);
		
		if(coolingDown)
			titleText.setText(R.string.cpu_cooler);
		
		new CleanupTask().execute();
		
	}
	public void goBack(View v){
		finish();
	}
	
	public void shareApp(View v){
		AppUtils.shareApp(this, "https://play.google.com/store/apps/details?id=com.valvorio.mobileoptimizerlite",getString(R.string.app_name));
	}
	
	/**
	 * Fills OptimizerState.selectedProcesses with pid to process name, shows about 7 s of progress,
	 * then kills those pids.
	 */
	@SuppressLint("UseSparseArrays")
	class CleanupTask extends AsyncTask<Void, Integer, Void> {
		
		
		@Override
		protected void onPreExecute() {			
		}

		@Override
		protected Void doInBackground(Void... args) {

			// 5 equals Thread.NORM_PRIORITY.
			Thread.currentThread().setPriority(5);
			try {
				ActivityManager mgr = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
				
				// The flag is cleared before scanning, so a later run without a new request reuses
				// the existing selection.
				if (OptimizerState.scanPending) {
					OptimizerState.scanPending = false;
					OptimizerState.selectedProcesses = new HashMap<Integer, String>();
					HashMap<String, String> excluded_list;
					HashMap<String, Long> timeMap;
					HashMap<String, String> pp;
					// A saved "exception_list" map of process names to skip takes the place of
					// OptimizerState.skipProcesses, which is used only when nothing is stored.
					excluded_list = AppUtils.loadMap(CleanFinishActivity.this, "exception_list");
					if (excluded_list == null)
						excluded_list = OptimizerState.skipProcesses;
					pp = new HashMap<String, String>();
					timeMap = new HashMap<String, Long>();
					PackageManager pmm = getPackageManager();
					ArrayList<String> data = ShellUtils
							.runCommand(new String[] { "ps" });

					// The first line of ps output is the column header, so dropping it leaves one
					// process per line.
					if (data != null)
						data.remove(0);
					// Maps each started service's process to the time since it started; for
					// example, activeSince 5000 with now 65000 gives 60000 ms.
					List<ActivityManager.RunningServiceInfo> s = mgr.getRunningServices(100);

					for (int i = 0; i < s.size(); i++) {
						try {
							ActivityManager.RunningServiceInfo si = s.get(i);
							if (si.started) {
								long now = SystemClock.elapsedRealtime();
								long ago = now - si.activeSince;
								timeMap.put(si.process, ago);
							}
						} catch (Exception e) {
						}
					}

					List<ActivityManager.RunningAppProcessInfo> apps = mgr
							.getRunningAppProcesses();
					Map<Integer, String> pids = new TreeMap<Integer, String>();

					// Any process whose name starts with this app's package is left out, including
					// its ':'-suffixed subprocesses; the TreeMap keeps pids in ascending order.
					for (ActivityManager.RunningAppProcessInfo info : apps) {
						if (!info.processName
								.startsWith("com.valvorio.mobileoptimizerlite")) {
							pids.put(info.pid, info.processName);
						}
					}

					// Fall back to matching "ps" output against installed packages
					try {
						// When the activity manager lists no other processes, pids are rebuilt
						// from ps rows not owned by root, keeping only names that match an
						// installed package.
						if (pids != null && pids.size() == 0) {
							HashMap<String, Integer> pids_temp = new HashMap<String, Integer>();
							for (String command : data) {
								try {
									if (!command.startsWith("root")) {
										// For a row "u0_a57 1234 ... com.example.app", c[0] is the
										// user, c[1] is the pid 1234 and the last column is the
										// name.
										String[] c = command.split("\\s+");
										pids_temp.put(c[c.length - 1],
												Integer.valueOf(c[1]));
									}

								} catch (Exception e) {
								}
							}
							List<ApplicationInfo> packages = pmm
									.getInstalledApplications(PackageManager.GET_META_DATA);
							for (ApplicationInfo packageInfo : packages) {
								try {
									if (pids_temp.get(packageInfo.packageName) != null)
										pids.put(
												pids_temp
														.get(packageInfo.packageName),
												packageInfo.packageName);
								} catch (Exception e) {
								}
							}
						}
					} catch (Exception e) {
					}

					try {
						// pp maps a name to its ps user for rows whose pid and name both agree
						// with pids.
						for (String command : data) {
							if (!command.startsWith("root")) {
								String[] c = command.split("\\s+");
								if (pids.get(Integer.valueOf(c[1])) != null) {
									if (c[c.length - 1].contentEquals(pids
											.get(Integer.valueOf(c[1]))))
										pp.put(c[c.length - 1], c[0]);
								}
							}
						}

					} catch (Exception e1) {
					}

					// A pid is chosen when its name is not in excluded_list and, if pp has
					// entries, the name also appears in pp; when pp is empty that ps check is
					// skipped.
					for (int i : pids.keySet()) {
						if (!(pids.get(i) != null
								&& excluded_list != null
								&& excluded_list.get(pids.get(i)) != null)
								&& !(pids.get(i) != null && pp != null
										&& pp.size() > 0
										&& pp.get(pids.get(i)) == null)) {
							if (!(pids.get(i) != null && pids.get(i).contentEquals(
									"com.valvorio.mobileoptimizerlite"))) {
								int[] s1 = new int[] { i };
								Debug.MemoryInfo mi = mgr.getProcessMemoryInfo(s1)[0];

								try {
									PackageInfo packageInfo = null;
									try {
										packageInfo = pmm
												.getPackageInfo(
														pids.get(s1[0]), 0);

									} catch (Exception e) {
										// A name with no package info is skipped only if it is
										// "system"; other such names go on to be selected.
										if (pids.get(s1[0]).contentEquals("system"))
											continue;
									}
									if (packageInfo != null)
										packageInfo.applicationInfo.loadLabel(pmm).toString();
									// getTotalPss() is in KB, so 20480 adds 20.0 MB. The total is
									// added to but not reset in this class.
									OptimizerState.releasedMemoryMb += (mi.getTotalPss() / 1024.0);
									OptimizerState.selectedProcesses.put(s1[0],
											pids.get(s1[0]));
								} catch (Exception e1) {
								}
							}

						}
					}

					if (timeMap != null)
						timeMap.clear();
					if (pp != null)
						pp.clear();
					if (data != null)
						data.clear();
				}

				// 100 steps of 70 ms give about 7 s; the finally block advances the count even if
				// a sleep is interrupted.
				int progress=0;
				while (progress < 100) {
					try {
						Thread.sleep(70);
					} catch (Exception e) {
					}finally{
						progress++;
						publishProgress(progress);
					}
				}

				// Kills whatever the shared selection holds, whether built just now or left by an
				// earlier scan.
				if (OptimizerState.selectedProcesses != null) {
					for (int pid : OptimizerState.selectedProcesses.keySet()) {
						try {
							// Each entry gets both a direct SIGKILL and killBackgroundProcesses by
							// name; a failure on one entry does not stop the rest.
							Process.sendSignal(pid, Process.SIGNAL_KILL);
							mgr.killBackgroundProcesses(OptimizerState.selectedProcesses
									.get(pid));
						} catch (Exception e1) {
						}
					}

				}
			
			} catch (Exception e) {
				FirebaseCrash.report(e);
			}
					
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			try{
				progressBar.setProgress(progress[0]);
				// The secondary bar runs one eighth ahead: at 40 it shows 45.
				progressBar.setSecondaryProgress(progress[0]+progress[0]/8);
			}catch(Exception e){}
		}

		@Override
		protected void onPostExecute(Void result) {
			showResult(result);
		}
		
		protected void showResult(Void result){
			// onPostExecute already runs on the UI thread, so this Runnable runs immediately.
			CleanFinishActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					try{
						progressBar.setVisibility(View.GONE);
						Animation animation=AnimationUtils.loadAnimation(CleanFinishActivity.this, R.anim.fade_out);
						progressBar.startAnimation(animation);	
						resultText.setVisibility(View.VISIBLE);
						TextView ramText=(TextView) findViewById(R.id.textView2);
						ramText.setVisibility(View.VISIBLE);
						
						AppUtils.applyFont(resultText, CleanFinishActivity.this);
						AppUtils.applyFont(ramText, CleanFinishActivity.this);
						
						AppUtils.applyButtonFont((Button) findViewById(R.id.share_btn), CleanFinishActivity.this);
						AppUtils.applyButtonFont((Button) findViewById(R.id.done_btn), CleanFinishActivity.this);
						
						if(coolingDown){
							try{
								// For example, 45 °C at the start and 41 °C now gives a drop of 4;
								// zero or a rise shows the just-optimized text instead, and both
								// branches store the current time under "cpu_cooldown".
								int difference=initialTemperature-AppUtils.getCpuTemperature();
								if(difference<=0){
									resultText.setText("");
									ramText.setTextSize(20);
									ramText.setText(R.string.just_optimized);
									long timestamp=System.currentTimeMillis();	
									AppUtils.setLongPref(CleanFinishActivity.this, "cpu_cooldown",timestamp);
								}else{
									resultText.setText(getString(R.string.temp_dropped_by)+":");
									ramText.setText(difference+" \u00b0C");
									long timestamp=System.currentTimeMillis();	
									AppUtils.setLongPref(CleanFinishActivity.this, "cpu_cooldown",timestamp);
								}
							}catch(Exception e){}
						}else{
							resultText.setText(getString(R.string.memory_released)+":");
							// The accumulated total is rounded, so 57.6 shows as "58 MB".
							String freebyte=String.valueOf(Math.round(OptimizerState.releasedMemoryMb));
							ramText.setText(freebyte+" MB");
						}					
						animation=AnimationUtils.loadAnimation(CleanFinishActivity.this, R.anim.fade_in);
						resultText.startAnimation(animation);
						ramText.startAnimation(animation);
						
						LinearLayout ll=(LinearLayout) findViewById(R.id.buttons_bottom);
						ll.setVisibility(View.VISIBLE);
						ll.startAnimation(animation);
						
						// After this, a later run kills nothing unless another scan is requested
						// first.
						if(OptimizerState.selectedProcesses!=null)
							OptimizerState.selectedProcesses.clear();
						if (AppUtils.getBooleanPref(CleanFinishActivity.this, "enable_vibration", true)) {
							AppUtils.vibrate(100,CleanFinishActivity.this);
						}

					}catch(Exception e){
						FirebaseCrash.report(e);
					}
					
				}
			});
			
		}
		
	}
	
	@Override
	protected void onStart() {
		super .onStart();
		// Start and stop are reported only while the "analytics" preference is on (default true);
		// checking it in both methods keeps them paired unless the preference changes in between.
		if(AppUtils.getBooleanPref(CleanFinishActivity.this, "analytics", true))
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		if(AppUtils.getBooleanPref(CleanFinishActivity.this, "analytics", true))
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super .onStop();
	}
}
