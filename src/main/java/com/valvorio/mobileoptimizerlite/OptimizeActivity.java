/*
 * Finds reclaimable space in four fixed list groups and shows them as an expandable checkbox list:
 * internal app caches, external app caches, APK files on writable storage, and memory of running
 * processes. Selected entries are freed, deleted or killed. onCreate starts CacheScanTask, whose
 * size callbacks a timer polls until the totals settle; it then saves per-package lines under
 * "cached_apps_memory" and starts ScanAppsTask, which reads them back, adds APKs and processes,
 * and builds CacheListAdapter. Selection lives in checkedCachePaths, checkedApkPaths,
 * checkedProcessPids and internalCacheSelected, from which refreshSummary and computeSelectedSize
 * derive header states and the KB total. The clean button runs CleanTask, and a
 * "valvorio.CLEAN_JUNK_FINISHED" broadcast closes the screen.
 */
package com.valvorio.mobileoptimizerlite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.provider.DocumentFile;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.valvorio.mobileoptimizerlite.addons.RippleBackground;
import com.valvorio.mobileoptimizerlite.animations.GifImageView;
import com.valvorio.mobileoptimizerlite.boost.CleanJunkOverlayService;
import com.valvorio.mobileoptimizerlite.boost.OKBoostedActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

@SuppressLint({ "NewApi", "UseSparseArrays" })
public class OptimizeActivity extends Activity {
	// One list row. sizeKb is in kilobytes in every group. itemType is the group index 0 to 3 and
	// decides how the row is drawn and which selection map it uses. key holds the package name for
	// cache and APK rows but the process name for memory rows; path is only filled for APKs,
	// versionCode for APKs and pid for processes.
	protected class AppItem {
		protected String name;
		protected double sizeKb;
		protected Drawable icon;
		protected String key;
		protected String path;
		protected String version;
		protected String extraLabel;
		protected int versionCode;
		protected int pid;
		protected int itemType;
	}

	// Serves groupedItems by group index, while groupKeys only supplies the group count. Each
	// child checkbox reports to onCheckedChanged, which edits the activity's selection maps.
	// Headers take their checkbox drawable from groupStates, and their clicks go to toggleGroup or
	// flip internalCacheSelected.
	protected class CacheListAdapter extends BaseExpandableListAdapter implements
			CompoundButton.OnCheckedChangeListener {
		private HashMap<Integer, ArrayList<AppItem>> groupedItems;
		private ViewHolder holder;
		PackageInfo packageInfo;
		private ArrayList<Integer> groupKeys;

		public CacheListAdapter(Context context,
				ArrayList<Integer> categoryKeys,
				HashMap<Integer, ArrayList<AppItem>> groupedItems) {
			this.groupedItems = groupedItems;
			this.groupKeys = categoryKeys;
		}

		/**
		 * Keeps the selection maps in step with one ticked or cleared child. Cache rows are keyed
		 * by package, APK rows by file path (the value is package and version code joined by
		 * "!Q!", the same format toggleGroup writes), and memory rows by pid. Clearing the group's
		 * touched flag makes every row show its own map entry again instead of the group-wide
		 * value set by the last header toggle.
		 */
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			try {
				// The tag is the AppItem that getChildView bound to this checkbox.
				AppItem item = (AppItem) buttonView.getTag();
				if (item.itemType == 1) {
					cacheGroupTouched = false;
					if (buttonView.isChecked())
						checkedCachePaths.put(item.key, true);
					else
						checkedCachePaths.remove(item.key);
				}
				if (item.itemType == 2) {
					apkGroupTouched = false;
					if (buttonView.isChecked())
						checkedApkPaths.put(item.path, item.key + "!Q!" + item.versionCode);
					else
						checkedApkPaths.remove(item.path);
				}
				if (item.itemType == 3) {
					memoryGroupTouched = false;
					if (buttonView.isChecked())
						checkedProcessPids.put(item.pid, item.key);
					else
						checkedProcessPids.remove(item.pid);
				}
				// Recomputes header states, the clean-button total and the size text after every
				// single change.
				refreshSummary();
			} catch (Exception e) {

			}

		}

		/**
		 * Group positions are the keys 0 to 3 of groupedItems, so a position maps straight to its
		 * list.
		 */
		public Object getChild(int groupPosition, int childPosition) {
			return this.groupedItems.get(groupPosition).get(childPosition);
		}

		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		/**
		 * Binds a row to one AppItem, reusing the ViewHolder stored in a recycled view's tag. The
		 * holder is an adapter field that is reassigned on every call, so code that needs this
		 * row's holder later must capture it, as the icon task does by taking it as its argument.
		 * An exception leaves the view bound as far as it got.
		 */
		public View getChildView(int groupPosition, final int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			try {
				if (convertView != null) {
					holder = (ViewHolder) convertView.getTag();
				} else {
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.app_row_cache_list,
							parent, false);
					holder = new ViewHolder();
					holder.iconView = (ImageView) convertView
							.findViewById(R.id.app_icon);
					holder.nameView = (TextView) convertView
							.findViewById(R.id.app_name);
					holder.memoryView = (TextView) convertView
							.findViewById(R.id.app_memory);
					holder.checkBox = (CheckBox) convertView
							.findViewById(R.id.checkfile);
					holder.row = (LinearLayout) convertView
							.findViewById(R.id.app_row);
					convertView.setTag(holder);
				}

				final AppItem app = (AppItem) getChild(groupPosition,
						childPosition);

				if (app != null) {
					// Internal cache rows have no checkbox; their AppItem goes on memoryView
					// instead, which is where the group-0 click dialog looks for it.
					if (app.itemType == 0) {
						holder.checkBox.setVisibility(View.GONE);
						// The cast applies to sizeKb before the multiply and drops any fraction:
						// 1536.7 KB becomes 1536 × 1024 = 1,572,864 bytes.
						holder.memoryView.setText(AppUtils
								.formatBytesWithPattern((long) app.sizeKb * 1024L,
										"#,##0.##"));
						holder.memoryView.setTag(app);
					}

					if (app.itemType == 1) {
						holder.checkBox.setVisibility(View.VISIBLE);
						// The listener is detached before setChecked so that restoring a recycled
						// row's state does not reach onCheckedChanged and alter the maps; it is
						// attached again at the end of the branch.
						holder.checkBox.setOnCheckedChangeListener(null);
						if (checkedCachePaths.get(app.key) != null
								&& checkedCachePaths.get(app.key) == true)
							holder.checkBox.setChecked(true);
						else
							holder.checkBox.setChecked(false);
						// After a header toggle, every row of the group shows the group-wide value
						// until one row is changed by hand.
						if (cacheGroupTouched == true)
							holder.checkBox.setChecked(cacheAllChecked);
						holder.memoryView.setText(AppUtils
								.formatBytesWithPattern((long) app.sizeKb * 1024L,
										"#,##0.##"));
						holder.checkBox.setOnCheckedChangeListener(this);
						holder.checkBox.setTag(app);
					}
					if (app.itemType == 2) {
						holder.checkBox.setVisibility(View.VISIBLE);
						holder.checkBox.setOnCheckedChangeListener(null);
						// APK selection is keyed by file path, so two APK files of the same
						// package are selected separately.
						if (checkedApkPaths.get(app.path) != null)
							holder.checkBox.setChecked(true);
						else
							holder.checkBox.setChecked(false);
						if (apkGroupTouched == true)
							holder.checkBox.setChecked(apkAllChecked);
						// Shows size, versionName and the installed-state label chosen in
						// ScanAppsTask, separated by " | ".
						holder.memoryView.setText(AppUtils
								.formatBytesWithPattern((long) app.sizeKb * 1024L,
										"#,##0.##")
								+ " | "
								+ app.version
								+ " | "
								+ app.extraLabel);
						holder.memoryView.setSelected(true);
						holder.checkBox.setOnCheckedChangeListener(this);
						holder.checkBox.setTag(app);
					}
					if (app.itemType == 3) {
						holder.checkBox.setVisibility(View.VISIBLE);
						holder.checkBox.setOnCheckedChangeListener(null);
						// Memory rows are keyed by pid, so two processes with the same name stay
						// separate.
						if (checkedProcessPids.get(app.pid) != null)
							holder.checkBox.setChecked(true);
						else
							holder.checkBox.setChecked(false);
						if (memoryGroupTouched == true)
							holder.checkBox.setChecked(memoryAllChecked);
						holder.memoryView.setText(AppUtils
								.formatBytesWithPattern((long) app.sizeKb * 1024L,
										"#,##0.##"));
						holder.memoryView.setSelected(true);
						holder.checkBox.setOnCheckedChangeListener(this);
						holder.checkBox.setTag(app);
					}

					// group and position record which child this row shows now, and the icon task
					// compares them when it completes. key is the package or process name used for
					// the icon lookup.
					holder.group = groupPosition;
					holder.position = childPosition;
					holder.key = app.key;

					// A row without an icon shows defaultIcon at once, and the real icon is loaded
					// below. setBackground exists from API 16, which is why older versions use
					// setBackgroundDrawable.
					if (app.icon != null) {
						if (android.os.Build.VERSION.SDK_INT > 15)
							holder.iconView.setBackground(app.icon);
						else
							holder.iconView.setBackgroundDrawable(app.icon);
					} else {
						if (android.os.Build.VERSION.SDK_INT > 15)
							holder.iconView.setBackground(defaultIcon);
						else
							holder.iconView.setBackgroundDrawable(defaultIcon);
					}

					holder.nameView.setText(app.name);
					// Loads the package icon off the main thread. Once a result has been stored in
					// app.icon, the item is not loaded again. iconLoadFailed is static, so after
					// one OutOfMemoryError no later instance in the same process loads icons.
					if (app.icon == null && !iconLoadFailed) {
						new AsyncTask<ViewHolder, Void, Drawable>() {
							private ViewHolder holder;

							@Override
							protected Drawable doInBackground(ViewHolder... v) {
								holder = v[0];
								try {
									// Memory rows whose process name is not a package end here
									// with defaultIcon, which onPostExecute then stores so that
									// the lookup is not repeated.
									packageInfo = packageManager
											.getPackageInfo(holder.key, 0);
								} catch (PackageManager.NameNotFoundException e1) {
									return defaultIcon;
								}

								try {
									loadedIcon = packageInfo.applicationInfo
											.loadIcon(packageManager);
								} catch (Exception e) {
									// A failing loadIcon gives null; onPostExecute then clears the
									// background and leaves app.icon null, so the next bind tries
									// again.
									loadedIcon = null;
								}
								return loadedIcon;
							}

							@Override
							protected void onPostExecute(Drawable result) {
								super.onPostExecute(result);
								try {
									// the row may have been recycled for another child meanwhile
									if (holder.group == groupPosition
											&& holder.position == childPosition) {
										if (android.os.Build.VERSION.SDK_INT > 15)
											holder.iconView
													.setBackground(result);
										else
											holder.iconView
													.setBackgroundDrawable(result);
										app.icon = result;
									}
								} catch (OutOfMemoryError e) {
									// Stops all further icon loads and closes the screen.
									iconLoadFailed = true;
									finish();
								}
							}

						}.execute(holder);
					}

				}
			} catch (Exception e) {
			}
			return convertView;
		}

		/**
		 * Returns 0 for a group without a list, so computeSelectedSize and toggleGroup can loop
		 * over any index.
		 */
		public int getChildrenCount(int groupPosition) {
			int size = 0;
			try {
				size = this.groupedItems.get(groupPosition).size();
			} catch (Exception e) {
			}
			return size;
		}

		public Object getGroup(int groupPosition) {
			return groupPosition;
		}

		/**
		 * Four once showResults has built the list, because groupList always receives the indices
		 * 0 to 3.
		 */
		public int getGroupCount() {
			return this.groupKeys.size();
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		/**
		 * Draws one of the four fixed headers by position: a title, the group total in KB
		 * formatted as bytes, an icon, and a checkbox whose drawable reflects groupStates. Every
		 * call installs a fresh listener on the header checkbox, so a recycled header view always
		 * acts for the group it now shows.
		 */
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			try {
				if (convertView == null) {
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(
							R.layout.app_row_cache_header, parent, false);
				}

				TextView headerTitle;
				TextView headerMemory;
				CheckBox headerCheckBox;
				Drawable icon = null;
				headerTitle = (TextView) convertView
						.findViewById(R.id.app_name);
				headerMemory = (TextView) convertView
						.findViewById(R.id.app_memory);
				ImageView headerIcon = (ImageView) convertView
						.findViewById(R.id.app_icon_2);
				headerCheckBox = (CheckBox) convertView
						.findViewById(R.id.checkfile);

				// 1 = none, 2 = all, 3 = some children selected
				if (groupStates.get(groupPosition) != null) {
					if (groupStates.get(groupPosition) == 1)
						headerCheckBox
								.setButtonDrawable(R.drawable.checkbox_1);
					if (groupStates.get(groupPosition) == 2)
						headerCheckBox
								.setButtonDrawable(R.drawable.checkbox_2);
					if (groupStates.get(groupPosition) == 3)
						headerCheckBox
								.setButtonDrawable(R.drawable.checkbox_3);
				}

				switch (groupPosition) {

				// Internal cache has no per-row checkboxes, so the header checkbox alone decides
				// whether the whole internal total is cleaned.
				case 0:
					headerTitle.setText(R.string.internal_cache);
					headerMemory.setText(AppUtils.formatBytesWithPattern(
							internalCacheSize * 1024L, "#,##0.##"));
					try {
						if (android.os.Build.VERSION.SDK_INT >= 21)
							icon = getResources().getDrawable(
									R.drawable.internal_cache_p, null);
						else
							icon = getResources().getDrawable(
									R.drawable.internal_cache_p);
					} catch (Resources.NotFoundException e) {
					}
					try {
						if (android.os.Build.VERSION.SDK_INT > 15)
							headerIcon.setBackground(icon);
						else
							headerIcon.setBackgroundDrawable(icon);
						headerCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							public void onCheckedChanged(CompoundButton buttonView,
									boolean isChecked) {
								// The flag is inverted rather than copied from isChecked, and
								// unlike the other groups this does not wait for listReady.
								internalCacheSelected = !internalCacheSelected;
								refreshSummary();
								long s = computeSelectedSize();
								cleanButton.setText(getString(R.string.clean)
										+ "   ("
										+ AppUtils
												.formatBytesWithPattern(
														s * 1024L,
														"#,##0.##") + ")");
								sizeText.setText(AppUtils
										.formatBytes(s * 1024));
							}
						});
					} catch (Exception e) {
					}
					break;
				case 1:
					headerTitle.setText(R.string.external_cache);
					headerMemory.setText(AppUtils.formatBytesWithPattern(
							externalCacheSize * 1024L, "#,##0.##"));
					try {
						if (android.os.Build.VERSION.SDK_INT >= 21)
							icon = getResources().getDrawable(
									R.drawable.external_cache_p, null);
						else
							icon = getResources().getDrawable(
									R.drawable.external_cache_p);
					} catch (Resources.NotFoundException e) {
					}
					try {
						if (android.os.Build.VERSION.SDK_INT > 15)
							headerIcon.setBackground(icon);
						else
							headerIcon.setBackgroundDrawable(icon);
						headerCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							public void onCheckedChanged(CompoundButton buttonView,
									boolean isChecked) {
								// Header clicks for groups 1 to 3 are ignored until listReady is
								// set, one second after showResults reveals the list.
								if (listReady) {
									toggleGroup(1);
									refreshSummary();
								}
							}
						});
					} catch (Exception e) {
					}
					break;
				case 2:

					headerTitle.setText(R.string.apks);
					headerMemory.setText(AppUtils.formatBytesWithPattern(
							apkSize * 1024L, "#,##0.##"));
					try {
						if (android.os.Build.VERSION.SDK_INT >= 21)
							icon = getResources().getDrawable(R.drawable.apk_p,
									null);
						else
							icon = getResources().getDrawable(R.drawable.apk_p);

					} catch (Resources.NotFoundException e) {
					}
					try {
						if (android.os.Build.VERSION.SDK_INT > 15)
							headerIcon.setBackground(icon);
						else
							headerIcon.setBackgroundDrawable(icon);
						headerCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							public void onCheckedChanged(CompoundButton buttonView,
									boolean isChecked) {
								if (listReady) {
									toggleGroup(2);
									refreshSummary();
								}
							}
						});
					} catch (Exception e) {
					}
					break;
				case 3:
					headerTitle.setText(R.string.memory);
					headerMemory.setText(AppUtils.formatBytesWithPattern(
							memorySize * 1024L, "#,##0.##"));
					try {
						if (android.os.Build.VERSION.SDK_INT >= 21)
							icon = getResources().getDrawable(
									R.drawable.memory_p, null);
						else
							icon = getResources().getDrawable(
									R.drawable.memory_p);
					} catch (Resources.NotFoundException e) {
					}
					try {
						if (android.os.Build.VERSION.SDK_INT > 15)
							headerIcon.setBackground(icon);
						else
							headerIcon.setBackgroundDrawable(icon);
						headerCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							public void onCheckedChanged(CompoundButton buttonView,
									boolean isChecked) {
								if (listReady) {
									toggleGroup(3);
									refreshSummary();
								}
							}
						});
					} catch (Exception e) {
					}
					break;
				}
				return convertView;
			} catch (Exception e) {
			}
			return convertView;
		}

		/**
		 * Ids are positions, and positions shift when a single-item clean removes a row.
		 */
		public boolean hasStableIds() {
			return false;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}

	// Views of one child row plus the item the row currently shows; it is stored as the row view's
	// tag and read back by getChildView and onChildClick.
	class ViewHolder {
		LinearLayout row;
		CheckBox checkBox;
		ImageView iconView;
		TextView nameView;
		TextView memoryView;
		String key;
		int group;
		int position;
	}

	private TextView statusText;
	private ProgressBar progressBar;
	// Folder holding the per-package external data folders, derived from this app's external cache
	// dir: for /storage/emulated/0/Android/data/<this package>/cache it is
	// /storage/emulated/0/Android/data. Null when there is no external cache dir.
	private String cachePath;
	private TextView sizeText;
	private TextView summaryText;
	private Button cleanButton;

	private CacheListAdapter adapter;

	// Group index 0 to 3 mapped to its rows. This is the same map the adapter reads, so removing
	// an item here removes it from the list.
	private HashMap<Integer, ArrayList<AppItem>> groupItems;
	// Ticked external-cache rows by package name; computeSelectedSize only checks whether a key is
	// present.
	private HashMap<String, Boolean> checkedCachePaths;
	// Ticked APKs, from file path to package and version code joined by "!Q!"; CleanTask deletes
	// the files named by the keys.
	private HashMap<String, String> checkedApkPaths;
	// Ticked processes, from pid to process name; CleanTask signals the pid and passes the name to
	// killBackgroundProcesses.
	private HashMap<Integer, String> checkedProcessPids;
	private AsyncTask<java.lang.Void, String, Void> scanTask;
	private PackageManager packageManager;
	// Summed cache sizes. During CacheScanTask they start at -1, meaning no callback yet, and then
	// add bytes; the timer divides them into KB before ScanAppsTask runs, and from then on they
	// are KB.
	private long internalCacheSize;
	private long externalCacheSize;
	private Drawable defaultIcon;
	// Set one second after the list is shown; header toggles for groups 1 to 3 wait for it.
	private boolean listReady;
	private long apkSelectedSize;
	private long apkSize;
	private BroadcastReceiver stopReceiver, finishReceiver;
	// Group index to header state (1, 2 or 3 as drawn by getGroupView), recomputed by
	// refreshSummary.
	private HashMap<Integer, Integer> groupStates;
	// While a group's touched flag is set, every row of that group is drawn with the group's
	// AllChecked value. toggleGroup sets the flag and flips the value, and ticking a single row
	// clears the flag again.
	private boolean memoryGroupTouched;
	private boolean memoryAllChecked = true;
	private boolean cacheGroupTouched, apkGroupTouched;
	// Whether the whole internal cache is cleaned. It is on by default and flipped by the group-0
	// header. When set, CleanTask asks the system to free cache and the finish broadcast opens
	// storage settings.
	private boolean internalCacheSelected = true;
	private long memorySize;
	private long memorySelectedSize;
	private boolean cacheAllChecked = true, apkAllChecked = true;
	// Last total from computeSelectedSize in KB. It is static, so it can be read without this
	// instance; CacheScanTask resets it to 0.
	public static long selectedTotalKb;
	// Installed package to versionCode, filled by CacheScanTask and read by ScanAppsTask to label
	// APKs. This app's own package is removed before use.
	private HashMap<String, Integer> installedVersions;
	private static boolean iconLoadFailed;
	private Drawable loadedIcon;
	private AnimationDrawable topBackgroundAnim, titleBarAnim;
	// Set when the user is sent to an app's settings page; onStop then starts the overlay service.
	private boolean overlayPending;
	private ArrayList<String> overlayMessages;
	private GifImageView gifView;
	private RippleBackground rippleView;
	private Animation fadeInAnim, fadeOutAnim;

	// Loads the layout, applies the analytics opt-out preference, starts CacheScanTask, runs the
	// header background animations and registers the two broadcast receivers that onDestroy
	// unregisters. The scan starts at once; only the search animation waits 2.5 s.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_optimize_list);

		try {
			((AppOptimizerLite) getApplication())
					.getTracker(AppOptimizerLite.TrackerName.APP_TRACKER);
			// With the "analytics" preference off, opts the app out of Google Analytics if it is
			// not already; onStart and onStop also skip reporting then.
			if (!AppUtils.getBooleanPref(this, "analytics", true)
					&& !GoogleAnalytics.getInstance(this).getAppOptOut())
				GoogleAnalytics.getInstance(this).setAppOptOut(true);
		} catch (Exception e) {
		}

		fadeInAnim = AnimationUtils.loadAnimation(this, R.anim.fade_in);

		fadeOutAnim = AnimationUtils.loadAnimation(this, R.anim.fade_out_2);

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				gifView = (GifImageView) findViewById(R.id.gifImageView);
				gifView.setGifImageResource(R.drawable.animat_search);
				rippleView = (RippleBackground) findViewById(R.id.ripple);
				rippleView.setVisibility(View.VISIBLE);
				rippleView.setAnimation(fadeInAnim);
				rippleView.startRippleAnimation();
			}
		}, 2500L);

		try {
			if (android.os.Build.VERSION.SDK_INT >= 21)
				defaultIcon = getResources().getDrawable(
						R.drawable.default_app_icon, null);
			else
				defaultIcon = getResources().getDrawable(
						R.drawable.default_app_icon);

			loadedIcon = defaultIcon;
		} catch (Resources.NotFoundException e2) {

		}

		cleanButton = (Button) findViewById(R.id.clean_btn);
		checkedCachePaths = new HashMap<String, Boolean>();
		checkedApkPaths = new HashMap<String, String>();
		groupStates = new HashMap<Integer, Integer>();
		installedVersions = new HashMap<String, Integer>();
		checkedProcessPids = new HashMap<Integer, String>();
		sizeText = (TextView) OptimizeActivity.this
				.findViewById(R.id.textView1);
		summaryText = (TextView) OptimizeActivity.this
				.findViewById(R.id.textView2);
		statusText = (TextView) OptimizeActivity.this
				.findViewById(R.id.textView4);
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		// The scan is the first step of the chain; keeping its reference lets onBackPressed cancel
		// it.
		scanTask = new CacheScanTask().execute();
		// animation block
		RelativeLayout controlLayout = (RelativeLayout) findViewById(R.id.layout1);

		// The layout backgrounds must be AnimationDrawables or the cast throws. Each one fades
		// once through its frames, and showResults stops both when less than 1023 MB was found.
		topBackgroundAnim = (AnimationDrawable) controlLayout.getBackground();
		topBackgroundAnim.setEnterFadeDuration(1500);
		topBackgroundAnim.setExitFadeDuration(2000);
		topBackgroundAnim.setOneShot(true);
		topBackgroundAnim.start();

		RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.maintitlebar);

		titleBarAnim = (AnimationDrawable) titleLayout.getBackground();
		titleBarAnim.setEnterFadeDuration(1500);
		titleBarAnim.setExitFadeDuration(2000);
		titleBarAnim.setOneShot(true);
		titleBarAnim.start();
		// Stops the overlay service when "valvorio.OPTIMIZE_STOP" is broadcast.
		IntentFilter filter = new IntentFilter("valvorio.OPTIMIZE_STOP");
		stopReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					stopService(new Intent(OptimizeActivity.this,
							CleanJunkOverlayService.class));
				} catch (Exception e) {

				}
			}
		};
		registerReceiver(stopReceiver, filter);
		IntentFilter filter1 = new IntentFilter(
				"valvorio.CLEAN_JUNK_FINISHED");
		// On "valvorio.CLEAN_JUNK_FINISHED", closes this screen and opens OKBoostedActivity with
		// "ops" set to 3. If the internal cache was selected, storage settings open 3.2 s later.
		finishReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					finish();
					Intent intent1 = new Intent(OptimizeActivity.this,
							OKBoostedActivity.class);
					intent1.putExtra("ops", 3);
					startActivity(intent1);
					if (internalCacheSelected)
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								openStorageSettings();
							}
						}, 3200L);

				} catch (Exception e) {

				}
			}
		};
		registerReceiver(finishReceiver, filter1);
	}

	// Builds a row on the main thread for ScanAppsTask's background thread, so the list is only
	// changed there. The posted runnables are queued on the main thread ahead of the task's
	// result, so every row is already in its list when showResults hands the lists to the adapter.
	private void addAppItem(final String appName, final double cacheSize,
			final String packageName, final String path, final String version,
			final int versionCode, final String extraLabel, final int itemType,
			final ArrayList<AppItem> list) {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					AppItem ai = new AppItem();
					ai.name = appName;
					ai.sizeKb = cacheSize;
					ai.key = packageName;
					ai.path = path;
					ai.version = version;
					ai.versionCode = versionCode;
					ai.extraLabel = extraLabel;
					ai.itemType = itemType;
					list.add(ai);
				} catch (Exception e) {

				}
			}
		});
	}

	// Same as addAppItem, but stores a pid instead of a version code; used for memory rows.
	private void addProcessItem(final String appName, final double cacheSize,
			final String packageName, final String path, final String version,
			final int pid, final String extraLabel, final int itemType,
			final ArrayList<AppItem> list) {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					AppItem ai = new AppItem();
					ai.name = appName;
					ai.sizeKb = cacheSize;
					ai.key = packageName;
					ai.path = path;
					ai.version = version;
					ai.pid = pid;
					ai.extraLabel = extraLabel;
					ai.itemType = itemType;
					list.add(ai);
				} catch (Exception e) {

				}
			}
		});
	}

	// Second scan stage, started by CacheScanTask's timer once the cache totals are final. It
	// turns the saved per-package cache results into rows and lists APK files and running
	// processes in the background. showResults then builds the list. The four lists are filled
	// through addAppItem and addProcessItem and become groups 0 to 3.
	class ScanAppsTask extends AsyncTask<Void, String, Void> {
		ArrayList<AppItem> internalItems = new ArrayList<AppItem>();
		ArrayList<AppItem> externalItems = new ArrayList<AppItem>();
		ArrayList<AppItem> apkItems = new ArrayList<AppItem>();
		ArrayList<AppItem> memoryItems = new ArrayList<AppItem>();
		ExpandableListView listView;
		boolean noWriteAccess = false;

		/**
		 * The APK and memory totals are rebuilt from zero by every scan.
		 */
		@Override
		protected void onPreExecute() {
			apkSelectedSize = 0;
			apkSize = 0;
			memorySize = 0;
			memorySelectedSize = 0;
		}

		@Override
		protected Void doInBackground(Void... v) {
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

			final String INSTALLED = getString(R.string.installed);
			final String NOT_INSTALLED = getString(R.string.not_installed);
			final String OLD_VERSION = getString(R.string.old_version);

			try {

				packageManager = getPackageManager();
				// Each saved line is package, internal cache bytes, external cache bytes and label
				// joined by "!Q!", as written by CacheScanTask.
				ArrayList<String> dataFromFile = AppUtils.loadList(
						OptimizeActivity.this, "cached_apps_memory");
				if (dataFromFile != null) {
					for (String s : dataFromFile) {
						try {
							String[] split = s.split("!Q!");
							// Bytes become whole KB by integer division before the double
							// conversion: 204,799 bytes give 199 KB.
							double internalSize = (Long.valueOf(split[1]) / 1024L);
							double externalSize = (Long.valueOf(split[2]) / 1024L);
							// Only caches above 50 KB are listed. For example,
							// "com.example!Q!204800!Q!10240!Q!Example" adds a 200 KB internal row
							// and skips the 10 KB external entry. External rows start ticked.
							if (internalSize > 50)
								addAppItem(split[3], internalSize, split[0],
										"", "", 0, "", 0, internalItems);
							if (externalSize > 50) {
								addAppItem(split[3], externalSize, split[0],
										"", "", 0, "", 1, externalItems);
								checkedCachePaths.put(split[0], true);
							}
						} catch (Exception e) {

						}
					}
				}

				// onScanProgress ignores the value; it sets the bar to 85 and shows the running
				// total.
				publishProgress("75");
				ArrayList<String> wl = AppUtils
						.getWritableStorageList(OptimizeActivity.this);
				ArrayList<String> apkFileList = new ArrayList<String>();
				// A find binary path stored under "findpath" is used when present. findFindCommand
				// gets one chance to store it before the Java walk is used.
				String findPath = AppUtils.getStringPref(
						OptimizeActivity.this, "findpath", null);
				if (findPath == null) {
					if (AppUtils.findFindCommand(OptimizeActivity.this))
						findPath = AppUtils.getStringPref(
								OptimizeActivity.this, "findpath", null);
				}
				if (wl != null) {
					try {
						if (findPath != null) {
							// Runs find for each storage root through sh -c. The path is
							// single-quoted with each ' turned into '\'' (close the quote, add an
							// escaped quote, reopen), so /mnt/it's becomes '/mnt/it'\''s'.
							if (wl != null)
								for (String path : wl)
									apkFileList.addAll(ShellUtils.runCommand(new String[] {
											"sh", "-c", findPath + " '"
													+ path.replace("'", "'\\''")
													+ "' -name '*.apk'" }));
						} else {
							// Without find, walks each root in Java for names ending in ".apk".
							for (String path : wl)
								apkFileList.addAll(AppUtils.findFilesWithSuffix(
										new File(path), ".apk",
										new ArrayList<String>()));
						}
					} catch (Exception e) {
					} finally {
						// In finally, so APKs found before any listing error are still examined.
						publishProgress("100");

						if (apkFileList != null) {
							for (String path : apkFileList) {
								try {
									// Reads the manifest from the archive itself; the result is
									// null for files that are not valid packages.
									PackageInfo pkgInfo = packageManager
											.getPackageArchiveInfo(path, 0);
									if (pkgInfo != null) {
										// Pointing sourceDir and publicSourceDir at the file lets
										// loadLabel read the label from the uninstalled archive.
										pkgInfo.applicationInfo.sourceDir = path;
										pkgInfo.applicationInfo.publicSourceDir = path;
										long apkFileSize = ((new File(path)).length() / 1024L);
										apkSize = apkSize + apkFileSize;
										String extraText;
										// Labels the APK against installedVersions. An absent
										// package gives NOT_INSTALLED, an equal versionCode gives
										// INSTALLED, and any other gives OLD_VERSION, which is
										// also ticked. For example, installed 12 and archive 10
										// gives OLD_VERSION and adds the file's KB to
										// apkSelectedSize. The stored Integer is unboxed for the
										// comparison.
										if (installedVersions
												.get(pkgInfo.packageName) == null)
											extraText = NOT_INSTALLED;
										else {
											if (installedVersions
													.get(pkgInfo.packageName) == pkgInfo.versionCode)
												extraText = INSTALLED;
											else {
												extraText = OLD_VERSION;
												checkedApkPaths.put(path,
														pkgInfo.packageName + "!Q!"
																+ pkgInfo.versionCode);
												apkSelectedSize = apkSelectedSize
														+ apkFileSize;
											}

										}

										addAppItem(pkgInfo.applicationInfo.loadLabel(
												packageManager).toString(),
												apkFileSize, pkgInfo.packageName, path,
												pkgInfo.versionName,
												pkgInfo.versionCode, extraText, 2,
												apkItems);
									}
								} catch (Exception e) {

								}
							}
						}
					}
				}

				String currentPackageName = "";
				// Processes named in the saved "exception_list" map are never listed;
				// OptimizerState.skipProcesses is used when no map is saved.
				HashMap<String, String> exceptionMap = AppUtils.loadMap(
						OptimizeActivity.this, "exception_list");
				if (exceptionMap == null)
					exceptionMap = OptimizerState.skipProcesses;
				HashMap<String, Long> servicesMap = new HashMap<String, Long>();
				HashMap<String, String> existingMap = new HashMap<String, String>();
				// Output of ps; the first line is its column header and is dropped.
				ArrayList<String> output = ShellUtils.runCommand(new String[] { "ps" });
				if (output != null)
					output.remove(0);
				Map<Integer, String> myProcesses = new TreeMap<Integer, String>();
				ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
				List<ActivityManager.RunningServiceInfo> runningServices = manager
						.getRunningServices(100);
				// Started services record their process and running time. On API 24 and later,
				// each service's pid and process also become candidates.
				for (int i = 0; i < runningServices.size(); i++) {
					try {
						ActivityManager.RunningServiceInfo service = runningServices.get(i);
						if (service.started)
							servicesMap
									.put(service.process,
											SystemClock.elapsedRealtime()
													- service.activeSince);
						if (android.os.Build.VERSION.SDK_INT > 23)
							myProcesses.put(service.pid, service.process);
					} catch (Exception e) {
					}
				}

				List<ActivityManager.RunningAppProcessInfo> procInfos = manager
						.getRunningAppProcesses();
				// Every running app process except this app's own becomes a candidate, keyed by
				// pid in a TreeMap so rows are added in pid order.
				for (ActivityManager.RunningAppProcessInfo process : procInfos) {
					if (!process.processName
							.startsWith("com.valvorio.mobileoptimizerlite"))
						myProcesses.put(process.pid, process.processName);
				}
				try {
					// fall back to the ps output when no running processes are reported
					if (myProcesses.size() == 0) {
						final HashMap<String, Integer> runningApps = new HashMap<String, Integer>();
						// Non-root ps lines are split on whitespace; the second column is the pid
						// and the last is the name. For example, "u0_a45 1234 ... com.example.app"
						// maps com.example.app to 1234, and installed packages found this way
						// become candidates.
						for (String s : output) {

							try {
								if (!s.startsWith("root")) {
									String[] ss = s.split("\\s+");
									runningApps.put(ss[ss.length - 1],
											Integer.valueOf(ss[1]));
								}

							} catch (Exception e) {
							}
						}
						List<ApplicationInfo> packages = packageManager
								.getInstalledApplications(PackageManager.GET_META_DATA);
						for (ApplicationInfo packageInfo : packages) {
							try {
								if (runningApps.get(packageInfo.packageName) != null)
									myProcesses.put(
											runningApps
													.get(packageInfo.packageName),
											packageInfo.packageName);
							} catch (Exception e) {
							}
						}
					}
				} catch (Exception e) {
				}

				try {
					// Records, per name, the first column of ps lines whose pid and name both
					// match a candidate. On API 23 and below, a non-empty result then filters the
					// candidates.
					for (String s : output) {
						if (!s.startsWith("root")) {
							String[] ss = s.split("\\s+");
							if (myProcesses.get(Integer.valueOf(ss[1])) != null)
								if (ss[ss.length - 1].contentEquals(myProcesses
										.get(Integer.valueOf(ss[1]))))
									existingMap.put(ss[ss.length - 1], ss[0]);
						}
					}
				} catch (Exception e) {
				}
				// Skips a pid in three cases: its name is in the exception map; its name starts
				// with this app's package; or, on API 23 and below, ps matched some candidates but
				// not this one. The && terms bind tighter than the ||, which yields exactly those
				// three cases.
				for (int pid : myProcesses.keySet()) {
					if (myProcesses.get(pid) != null
							&& exceptionMap != null
							&& exceptionMap.get(myProcesses.get(pid)) != null
							|| myProcesses.get(pid) != null
									&& (android.os.Build.VERSION.SDK_INT <= 23 && existingMap != null
											&& existingMap.size() > 0
											&& existingMap.get(myProcesses
													.get(pid)) == null || ((String) myProcesses
									.get(pid))
									.startsWith("com.valvorio.mobileoptimizerlite")))
						continue;

					int[] pids = new int[1];
					pids[0] = pid;
					// Memory is queried for this one pid; getTotalPss reports KB, which matches
					// sizeKb.
					Debug.MemoryInfo mem = manager.getProcessMemoryInfo(pids)[0];

					PackageInfo app;
					try {
						app = packageManager.getPackageInfo(
								myProcesses.get(pids[0]), 0);
					} catch (Exception notfoundError) {
						// processes without a package are listed by process name, except "system"
						currentPackageName = myProcesses.get(pids[0]);
						if (currentPackageName == null
								|| currentPackageName.contentEquals("system"))
							continue;
						app = null;
					}
					try {
						// An installed package shows its label; otherwise the row keeps the
						// process name set in the catch.
						if (app != null)
							currentPackageName = app.applicationInfo
									.loadLabel(packageManager).toString();

						double memSize = mem.getTotalPss();
						addProcessItem(currentPackageName, memSize,
								myProcesses.get(pid), "", "", pid, "", 3,
								memoryItems);
						// Every listed process starts ticked, and its PSS is added to memorySize.
						checkedProcessPids.put(pid, myProcesses.get(pid));
						memorySize = (long) (memorySize + memSize);

					} catch (Exception e) {
					}
				}
				// Releases the scan's working data; installedVersions is not needed once the APKs
				// are labelled.
				if (servicesMap != null)
					servicesMap.clear();

				if (existingMap != null)
					existingMap.clear();

				if (output != null)
					output.clear();
				if (installedVersions != null)
					installedVersions.clear();
				if (dataFromFile != null)
					dataFromFile.clear();
				try {
					// For a storage path inside this app's own folder, a missing DocumentFile for
					// a "testWrite" entry beside that folder sets noWriteAccess, and showResults
					// then calls showLollipopInfo.
					ArrayList<String> all_wl = AppUtils
							.getWritableStorages(OptimizeActivity.this);
					for (String path : all_wl) {
						if (path
								.contains("com.valvorio.mobileoptimizerlite")) {
							DocumentFile testDocument = AppUtils
									.getDocumentFile(
											(new File(path)).getParent()
													+ "/testWrite",
											OptimizeActivity.this);
							if (testDocument == null) {
								noWriteAccess = true;
							}
						}
					}
				} catch (Exception e) {
				}
				// Holds the result back five more seconds before showResults runs.
				Thread.sleep((long) (5000L));

			} catch (Exception error) {
				// A failure above ends the scan early, and the lists keep whatever was already
				// added.
				FirebaseCrash.report(error);
			}

			return null;
		}

		/**
		 * Runs on the main thread for each publishProgress. The bar goes to 85, and the size text
		 * shows cache plus memory totals, converted from KB to bytes for formatBytes.
		 */
		protected void onScanProgress(String... invalue) {

			try {
				progressBar.setProgress(85);
				sizeText.setText(AppUtils
						.formatBytes((internalCacheSize + externalCacheSize + memorySize) * 1024L));
			} catch (Exception e) {
			}
		}

		/**
		 * Called from onPostExecute, which is already on the main thread, so the runnable runs at
		 * once. Builds groups 0 to 3 in the order that getGroupView's switch expects, wires the
		 * child-click dialogs, shows the clean button with the ticked total, and sets listReady
		 * one second later.
		 */
		protected void showResults(Void arg) {
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						if (rippleView != null) {
							rippleView.setVisibility(View.GONE);
						}
						if (progressBar != null)
							progressBar.setVisibility(View.GONE);

						listView = (ExpandableListView) OptimizeActivity.this
								.findViewById(R.id.app_check_explist);

						groupItems = new HashMap<Integer, ArrayList<AppItem>>();
						ArrayList<Integer> groupList = new ArrayList<Integer>();

						// A cache group with no rows shows 0 in its header, even when the scan
						// summed small caches below the 50 KB cutoff.
						if (internalItems.size() == 0)
							internalCacheSize = 0;
						if (externalItems.size() == 0)
							externalCacheSize = 0;
						groupItems.put(0, internalItems);
						groupList.add(0);
						groupItems.put(1, externalItems);
						groupList.add(1);
						groupItems.put(2, apkItems);
						groupList.add(2);
						groupItems.put(3, memoryItems);
						groupList.add(3);

						adapter = new CacheListAdapter(OptimizeActivity.this,
								groupList, groupItems);
						listView.setAdapter(adapter);
						// Each group opens its own dialog. The holder is the clicked row's tag,
						// and the AppItem comes from its checkbox tag, or from memoryView for
						// group 0. Returning false leaves the default click handling to the list.
						listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
							@SuppressLint("CutPasteId")
							public boolean onChildClick(ExpandableListView parent,
									final View v, int groupPosition, int childPosition,
									long id) {
								final ViewHolder holder = (ViewHolder) v
										.getTag();
								// Internal cache: shows the app and offers its settings page.
								// overlayPending makes onStop start the overlay service once the
								// settings screen hides this one.
								if (groupPosition == 0)
									try {
										final Dialog dialog = AppUtils
												.createDialog(
														OptimizeActivity.this,
														R.layout.custom_dialog_5,
														true);
										((TextView) dialog
												.findViewById(R.id.app_name))
												.setText(holder.nameView
														.getText().toString());
										((TextView) dialog
												.findViewById(R.id.app_name))
												.setSelected(true);
										// Group 0 rows keep their AppItem on memoryView, as set in
										// getChildView.
										AppItem tag = (AppItem) holder.memoryView
												.getTag();
										if (tag != null) {
											if (android.os.Build.VERSION.SDK_INT > 15)
												((ImageView) dialog
														.findViewById(R.id.app_icon))
														.setBackground(tag.icon);
											else
												((ImageView) dialog
														.findViewById(R.id.app_icon))
														.setBackgroundDrawable(tag.icon);
										}

										AppUtils.applyFont((TextView) dialog
												.findViewById(R.id.app_name),
												OptimizeActivity.this);
										AppUtils.applyFont((TextView) dialog
												.findViewById(R.id.textView1),
												OptimizeActivity.this);
										((TextView) dialog
												.findViewById(R.id.textView1))
												.setOnClickListener(new View.OnClickListener() {
													@Override
													public void onClick(View view) {
														runOnUiThread(new Runnable() {
															public void run() {
																try {
																	AppUtils.openAppSettings(
																			OptimizeActivity.this,
																			holder.key);
																	overlayPending = true;
																} catch (Exception e) {
																}
															}
														});
														dialog.dismiss();
													}
												});
										dialog.show();
									} catch (Exception e) {
										FirebaseCrash.report(e);
									}

								if (groupPosition == 1)
									try {
										// External cache: the dialog offers cleaning this one
										// package or browsing its folder.
										final AppItem appData = (AppItem) holder.checkBox
												.getTag();
										final Dialog dialog = AppUtils
												.createDialog(
														OptimizeActivity.this,
														R.layout.custom_dialog_2,
														true);
										TextView appNameTextView = (TextView) dialog
												.findViewById(R.id.app_name);
										Button okButton = (Button) dialog
												.findViewById(R.id.button1);
										okButton.setText(R.string.clean);
										Button cancelButton = (Button) dialog
												.findViewById(R.id.button2);
										// The size is shown in MB with one decimal as round(KB ×
										// 10 / 1024) / 10, so 2560 KB gives 2.5 MB. The path is
										// cachePath plus the package name.
										cancelButton.setText(R.string.view);
										((TextView) dialog
												.findViewById(R.id.dMessage))
												.setText(Html
														.fromHtml(
																"<br><b>"
																		+ getString(R.string.size)
																		+ ":</b>&nbsp;"
																		+ (Math.round((appData.sizeKb * 10.0) / 1024.0) / 10.0)
																		+ " MB<br><b>"
																		+ getString(R.string.path)
																		+ ":</b>&nbsp;"
																		+ cachePath
																		+ "/"
																		+ appData.key
																		+ "<br>"));
										appNameTextView.setText(holder.nameView
												.getText().toString());
										appNameTextView.setSelected(true);
										if (appData != null) {
											if (android.os.Build.VERSION.SDK_INT > 15)
												((ImageView) dialog
														.findViewById(R.id.app_icon))
														.setBackground(appData.icon);
											else
												((ImageView) dialog
														.findViewById(R.id.app_icon))
														.setBackgroundDrawable(appData.icon);
										}

										AppUtils.applyButtonFont(okButton,
												OptimizeActivity.this);
										okButton.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View view) {
												// Unticking first lets onCheckedChanged drop the
												// package from checkedCachePaths, so the total no
												// longer counts it.
												if (holder.checkBox.isChecked())
													holder.checkBox
															.setChecked(false);
												// The header total loses this row's KB before the
												// files are removed.
												externalCacheSize = externalCacheSize
														- (long) appData.sizeKb;
												// The file work waits until the row's exit animation
												// ends.
												Animation anim = AppUtils
														.getRandomAnimation(OptimizeActivity.this);
												anim.setAnimationListener(new Animation.AnimationListener() {
													@Override
													public void onAnimationStart(
															Animation animation) {
													}

													@Override
													public void onAnimationRepeat(
															Animation animation) {
													}

													@Override
													public void onAnimationEnd(
															Animation animation) {
														runOnUiThread(new Runnable() {
															public void run() {

																try {
																	if (cachePath != null) {
																		// The root-URI check keeps a path that resolves to
																		// the same URI as the "/" document from being
																		// deleted, and a null DocumentFile calls
																		// showLollipopInfo instead. API 19 and 20 use
																		// deleteWithCallback with a DeleteErrorListener;
																		// older versions use a plain recursive delete.
																		if (Build.VERSION.SDK_INT >= 21) {
																			// fall back to the storage access framework when plain deletion fails
																			if (!AppUtils
																					.deleteRecursive(new File(
																							cachePath
																									+ "/"
																									+ appData.key))) {
																				String sdCard = null;
																				DocumentFile cardRoot = AppUtils
																						.getDocumentFile(
																								"/",
																								OptimizeActivity.this);
																				if (cardRoot != null)
																					sdCard = cardRoot
																							.getUri()
																							.toString();
																				DocumentFile cardDocument = AppUtils
																						.getDocumentFile(
																								(new File(
																										cachePath
																												+ "/"
																												+ appData.key))
																										.getPath(),
																								OptimizeActivity.this);
																				if (cardDocument == null)
																					AppUtils.showLollipopInfo(OptimizeActivity.this);
																				else if (!cardDocument
																						.getUri()
																						.toString()
																						.contentEquals(
																								sdCard))
																					cardDocument.delete();
																			}

																		} else {
																			if (Build.VERSION.SDK_INT >= 19) {
																				DeleteErrorListener l1 = new DeleteErrorListener(
																						getContentResolver());
																				AppUtils.deleteWithCallback(
																						new File(
																								cachePath
																										+ "/"
																										+ appData.key),
																						l1);
																			} else
																				AppUtils.deleteRecursive(new File(
																						cachePath
																								+ "/"
																								+ appData.key));
																		}
																	}
																	(groupItems
																			.get(1))
																			.remove(appData);
																	// The row was removed from the adapter's own list
																	// just above, so this redraws without it.
																	adapter.notifyDataSetChanged();
																	refreshSummary();
																} catch (Exception e) {
																}
															}
														});
													}
												});
												v.startAnimation(anim);
												dialog.dismiss();
											}
										});

										cancelButton
												.setOnClickListener(new View.OnClickListener() {
													@Override
													public void onClick(View view) {
														runOnUiThread(new Runnable() {
															public void run() {

																// Opens FolderFileList on the package folder under
																// cachePath.
																if (cachePath != null) {
																	Intent i = new Intent(
																			OptimizeActivity.this,
																			FolderFileList.class);
																	i.putExtra(
																			"mPath",
																			cachePath
																					+ "/"
																					+ appData.key);
																	startActivity(i);
																}
															}
														});

														dialog.dismiss();
													}
												});
										dialog.show();
									} catch (Exception e) {
										FirebaseCrash.report(e);
									}
								if (groupPosition == 2)
									try {
										// APK: the dialog can open FolderFileList at the file
										// path, delete the file, or hand it to the installer.
										final AppItem appData = (AppItem) holder.checkBox
												.getTag();
										final Dialog dialog = AppUtils
												.createDialog(
														OptimizeActivity.this,
														R.layout.custom_dialog_6,
														true);
										TextView appNameTextView = (TextView) dialog
												.findViewById(R.id.app_name);
										Button okButton = (Button) dialog
												.findViewById(R.id.button1);
										Button cancelButton = (Button) dialog
												.findViewById(R.id.button2);
										Button openButton = (Button) dialog
												.findViewById(R.id.button3);
										((TextView) dialog
												.findViewById(R.id.dMessage))
												.setText(Html
														.fromHtml("<br><b>"
																+ getString(R.string.size)
																+ ":</b>&nbsp;"
																+ (Math.round((appData.sizeKb * 10.0) / 1024.0) / 10.0)
																+ " MB<br><b>"
																+ getString(R.string.version)
																+ ":</b>&nbsp;"
																+ appData.version
																+ "<br><b>"
																+ getString(R.string.path)
																+ ":</b>&nbsp;"
																+ appData.path
																+ "<br>"));
										appNameTextView.setText(holder.nameView
												.getText().toString());
										appNameTextView.setSelected(true);
										if (appData != null) {
											if (android.os.Build.VERSION.SDK_INT > 15)
												((ImageView) dialog
														.findViewById(R.id.app_icon))
														.setBackground(appData.icon);
											else
												((ImageView) dialog
														.findViewById(R.id.app_icon))
														.setBackgroundDrawable(appData.icon);
										}

										AppUtils.applyButtonFont(okButton,
												OptimizeActivity.this);
										AppUtils.applyButtonFont(cancelButton,
												OptimizeActivity.this);
										AppUtils.applyButtonFont(openButton,
												OptimizeActivity.this);
										okButton.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View view) {

												runOnUiThread(new Runnable() {
													public void run() {
														try {
															Intent intent = new Intent(
																	OptimizeActivity.this,
																	FolderFileList.class);
															intent.putExtra(
																	"mPath",
																	appData.path);
															startActivity(intent);
														} catch (Exception e1) {
														}
													}
												});
												dialog.dismiss();
											}
										});

										cancelButton
												.setOnClickListener(new View.OnClickListener() {
													@Override
													public void onClick(View view) {

														// A ticked row first loses its KB from
														// apkSelectedSize, and unticking removes its path
														// from checkedApkPaths through onCheckedChanged.
														if (holder.checkBox.isChecked()) {
															apkSelectedSize = apkSelectedSize
																	- (long) appData.sizeKb;
															holder.checkBox
																	.setChecked(false);
														}
														apkSize = apkSize
																- (long) appData.sizeKb;

														Animation anim = AppUtils
																.getRandomAnimation(OptimizeActivity.this);
														anim.setAnimationListener(new Animation.AnimationListener() {
															@Override
															public void onAnimationStart(
																	Animation animation) {
															}

															@Override
															public void onAnimationRepeat(
																	Animation animation) {
															}

															@Override
															public void onAnimationEnd(
																	Animation animation) {
																runOnUiThread(new Runnable() {
																	public void run() {

																		try {
																			// Same fallback order as cache deletion, except that
																			// on API 19 and 20 a failed File.delete goes through
																			// DeleteErrorListener.deleteFile.
																			if (Build.VERSION.SDK_INT >= 21) {
																				String sdCard = null;
																				if (!(new File(
																						appData.path))
																						.delete()) {
																					DocumentFile cardRoot = AppUtils
																							.getDocumentFile(
																									"/",
																									OptimizeActivity.this);
																					if (cardRoot != null)
																						sdCard = cardRoot
																								.getUri()
																								.toString();
																					DocumentFile cardDocument = AppUtils
																							.getDocumentFile(
																									(new File(
																											appData.path))
																											.getPath(),
																									OptimizeActivity.this);
																					if (cardDocument == null)
																						AppUtils.showLollipopInfo(OptimizeActivity.this);
																					else if (!cardDocument
																							.getUri()
																							.toString()
																							.contentEquals(
																									sdCard))
																						cardDocument.delete();
																				}

																			} else {
																				if (Build.VERSION.SDK_INT >= 19) {
																					if (!(new File(
																							appData.path))
																							.delete()) {
																						DeleteErrorListener l1 = new DeleteErrorListener(
																								getContentResolver());
																						l1.deleteFile((new File(
																								appData.path)));
																					}
																				} else
																					(new File(
																							appData.path))
																							.delete();
																			}
																			(groupItems
																					.get(2))
																					.remove(appData);
																			adapter.notifyDataSetChanged();
																			refreshSummary();
																		} catch (Exception e) {
																		}
																	}
																});
															}
														});
														v.startAnimation(anim);
														dialog.dismiss();
													}
												});

										openButton
												.setOnClickListener(new View.OnClickListener() {
													@Override
													public void onClick(View view) {
														runOnUiThread(new Runnable() {
															public void run() {

																// Hands the APK path to AppUtils.openApkInstaller.
																AppUtils.openApkInstaller(
																		OptimizeActivity.this,
																		appData.path);

															}
														});

														dialog.dismiss();
													}
												});
										dialog.show();
									} catch (Exception e) {
										FirebaseCrash.report(e);
									}

								// Memory: the clean button only takes the process out of the list
								// and the totals; no signal is sent here. Because its checkbox is
								// cleared, CleanTask will not kill it either.
								if (groupPosition == 3) {
									try {
										final AppItem appData = (AppItem) holder.checkBox
												.getTag();
										final Dialog dialog = AppUtils
												.createDialog(
														OptimizeActivity.this,
														R.layout.custom_dialog_11,
														true);
										TextView appNameTextView = (TextView) dialog
												.findViewById(R.id.app_name);
										Button okButton = (Button) dialog
												.findViewById(R.id.button1);
										okButton.setText(R.string.clean);

										((TextView) dialog
												.findViewById(R.id.dMessage))
												.setText(Html.fromHtml("<br><b>"
														+ getString(R.string.size)
														+ ":</b>&nbsp;"
														+ (Math.round((appData.sizeKb * 10.0) / 1024.0) / 10.0)
														+ " MB<br><b>"
														+ getString(R.string.path)
														+ ":</b>&nbsp;"
														+ appData.path + "<br>"));
										appNameTextView.setText(holder.nameView
												.getText().toString());
										appNameTextView.setSelected(true);
										if (appData != null) {
											if (android.os.Build.VERSION.SDK_INT > 15)
												((ImageView) dialog
														.findViewById(R.id.app_icon))
														.setBackground(appData.icon);
											else
												((ImageView) dialog
														.findViewById(R.id.app_icon))
														.setBackgroundDrawable(appData.icon);
										}

										AppUtils.applyButtonFont(okButton,
												OptimizeActivity.this);

										okButton.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View view) {

												if (holder.checkBox.isChecked()) {
													memorySelectedSize = memorySelectedSize
															- (long) appData.sizeKb;
													holder.checkBox
															.setChecked(false);
												}

												memorySize = memorySize
														- (long) appData.sizeKb;

												Animation anim = AppUtils
														.getRandomAnimation(OptimizeActivity.this);
												anim.setAnimationListener(new Animation.AnimationListener() {
													@Override
													public void onAnimationStart(
															Animation animation) {
													}

													@Override
													public void onAnimationRepeat(
															Animation animation) {
													}

													@Override
													public void onAnimationEnd(
															Animation animation) {
														runOnUiThread(new Runnable() {
															public void run() {

																try {
																	(groupItems
																			.get(3))
																			.remove(appData);
																	adapter.notifyDataSetChanged();
																	refreshSummary();
																} catch (Exception e) {
																}
															}
														});
													}
												});
												v.startAnimation(anim);
												dialog.dismiss();
											}
										});
										dialog.show();
									} catch (Exception e) {
										FirebaseCrash.report(e);
									}
								}
								return false;
							}
						});

						// The same KB total drives the button label and sizeText; multiplying by
						// 1024 turns it into bytes for formatting.
						cleanButton.setVisibility(View.VISIBLE);
						long s = computeSelectedSize();
						cleanButton
								.setText(getString(R.string.clean)
										+ "   ("
										+ AppUtils.formatBytesWithPattern(
												s * 1024L, "#,##0.##") + ")");
						sizeText.setText(AppUtils.formatBytes(s * 1024));
						summaryText.setText(R.string.can_be_released);
						Animation anim = AnimationUtils.loadAnimation(
								OptimizeActivity.this, R.anim.fade_in);
						cleanButton.startAnimation(anim);
						try {

							((ProgressBar) findViewById(R.id.progressBar1))
									.setVisibility(View.GONE);
							statusText.setVisibility(View.GONE);
						} catch (Exception e) {
						}
						refreshSummary();
						listView.setVisibility(View.VISIBLE);
						listView.setAnimation(fadeInAnim);
						// s is KB, so s / 1024 is MB. Under 1023 MB the background animations
						// stop; for example, 500,000 KB gives 488. Larger totals leave them
						// running.
						if ((s / 1024) < 1023) {
							if (topBackgroundAnim != null)
								topBackgroundAnim.stop();
							if (titleBarAnim != null)
								titleBarAnim.stop();
						}
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								listReady = true;
								if (noWriteAccess)
									AppUtils
											.showLollipopInfo(OptimizeActivity.this);

							}
						}, 1000L);

					} catch (Exception error) {
						FirebaseCrash.report(error);
					}
				}
			});
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			onScanProgress(progress);
		}

		@Override
		protected void onPostExecute(Void result) {
			showResults(result);
		}
	}

	// Flips a whole group. It sets the touched flag so every row draws the new AllChecked value,
	// then rebuilds the selection map to hold every child or nothing. For example, with three
	// external rows a first click turns cacheAllChecked off and clears checkedCachePaths, and the
	// next click puts all three keys back. Only groups 1 to 3 are handled.
	private void toggleGroup(int group) {
		try {
			if (group == 1) {
				cacheGroupTouched = true;
				cacheAllChecked = !cacheAllChecked;
				if (adapter != null) {
					adapter.notifyDataSetChanged();
					if (cacheAllChecked) {
						if (checkedCachePaths != null)
							checkedCachePaths.clear();

						if (adapter != null) {
							for (int i = 0; i < adapter.getChildrenCount(group); i++) {
								AppItem ai = (AppItem) adapter.getChild(group,
										i);
								checkedCachePaths.put(ai.key, true);
							}
						}
					} else {
						if (checkedCachePaths != null)
							checkedCachePaths.clear();
					}
				}
			}
			if (group == 2) {
				apkGroupTouched = true;
				apkAllChecked = !apkAllChecked;
				if (adapter != null) {
					adapter.notifyDataSetChanged();
					if (apkAllChecked) {
						if (checkedApkPaths != null)
							checkedApkPaths.clear();

						if (adapter != null) {
							for (int i = 0; i < adapter.getChildrenCount(group); i++) {
								AppItem ai = (AppItem) adapter.getChild(group,
										i);
								checkedApkPaths.put(ai.path, ai.key + "!Q!"
										+ ai.versionCode);
							}
						}
					} else {
						if (checkedApkPaths != null)
							checkedApkPaths.clear();
					}
				}
			}
			if (group == 3) {
				memoryGroupTouched = true;

				memoryAllChecked = !memoryAllChecked;
				if (adapter != null) {
					adapter.notifyDataSetChanged();
					if (memoryAllChecked) {
						if (checkedProcessPids != null)
							checkedProcessPids.clear();
						if (adapter != null) {
							for (int i = 0; i < adapter.getChildrenCount(group); i++) {
								AppItem ai = (AppItem) adapter.getChild(group,
										i);
								checkedProcessPids.put(ai.pid, ai.key);
							}
						}
					} else {
						if (checkedProcessPids != null)
							checkedProcessPids.clear();
					}
				}
			}
		} catch (Exception e) {
			if (checkedProcessPids != null)
				checkedProcessPids.clear();
		}
	}

	// Toolbar back button: finishes with the same slide transition as onBackPressed, without
	// cancelling the scan.
	public void goBack(View toolbarView) {
		finish();
		overridePendingTransition(R.anim.tr_from_left_to_right_2,
				R.anim.slide_out_left);

	}

	// Refuses with a toast when nothing at all is selected. Otherwise it saves the current time
	// under "clean_internal_cache" when the internal cache is included, writes "1" under
	// "clean_junk_overlay", starts CleanJunkOverlayService and runs CleanTask.
	public void onClickCleanBtn(View v) {
		try {
			if (!internalCacheSelected && checkedCachePaths != null
					&& (checkedCachePaths.size() == 0)
					&& checkedApkPaths != null && checkedApkPaths.size() == 0
					&& checkedProcessPids != null
					&& checkedProcessPids.size() == 0) {
				Toast.makeText(OptimizeActivity.this, R.string.please_select,
						Toast.LENGTH_SHORT).show();
			} else {
				if (internalCacheSelected) {
					ArrayList<String> data = new ArrayList<String>();
					data.add(String.valueOf(System.currentTimeMillis()));
					AppUtils.saveList(data, OptimizeActivity.this,
							"clean_internal_cache");
				}
				ArrayList<String> d1 = new ArrayList<String>();
				d1.add("1");
				AppUtils.saveList(d1, OptimizeActivity.this,
						"clean_junk_overlay");
				startService(new Intent(OptimizeActivity.this,
						CleanJunkOverlayService.class));
				new CleanTask().execute();
			}
		} catch (Exception e) {
			FirebaseCrash.report(e);
		}
	}

	// Adds the KB of every ticked row in groups 1 to 3, found through that group's selection map,
	// plus the whole internalCacheSize when internalCacheSelected is set. Internal rows are never
	// summed one by one. For example, 300 KB internal, one ticked 120 KB APK and a ticked 40,000
	// KB process give 40,420. Before the adapter exists, it stores and returns 0.
	private long computeSelectedSize() {
		long total = 0;
		try {
			if (adapter != null) {

				for (int i = 0; i < groupItems.size(); i++) {
					for (int j = 0; j < adapter.getChildrenCount(i); j++) {
						AppItem ai = (AppItem) adapter.getChild(i, j);
						if (i == 1)
							if (checkedCachePaths.get(ai.key) != null)
								total = (long) (total + ai.sizeKb);
						if (i == 2)
							if (checkedApkPaths.get(ai.path) != null)
								total = (long) (total + ai.sizeKb);
						if (i == 3)
							if (checkedProcessPids.get(ai.pid) != null)
								total = (long) (total + ai.sizeKb);
					}

				}
				if (internalCacheSelected)
					total = total + internalCacheSize;

			}
			selectedTotalKb = total;

		} catch (Exception e) {

		}
		return total;
	}

	// Recomputes each header's state and redraws, then refreshes the clean button and size text.
	// For groups 1 to 3 the three tests run in order and the last match wins: 5 rows with 2 ticked
	// ends at 3, 5 of 5 ends at 2, and an empty group with nothing ticked matches 2 and then 1,
	// ending at 1. Only counts are compared, not which rows are ticked.
	private void refreshSummary() {
		try {
			if (adapter != null) {

				for (int i = 0; i < groupItems.size(); i++) {
					if (i == 0) {
						groupStates.remove(0);
						if (internalCacheSelected)
							groupStates.put(0, 2);
						else
							groupStates.put(0, 1);
					}
					if (i == 1) {
						if (groupItems.get(i) != null) {
							if (checkedCachePaths.size() > 0) {
								groupStates.remove(1);
								groupStates.put(1, 3);
							}
							if (groupItems.get(i).size() == checkedCachePaths
									.size()) {
								groupStates.remove(1);
								groupStates.put(1, 2);
							}
							if (checkedCachePaths.size() == 0) {
								groupStates.remove(1);
								groupStates.put(1, 1);
							}
						}
					}
					if (i == 2)
						if (groupItems.get(i) != null) {
							if (checkedApkPaths.size() > 0) {
								groupStates.remove(2);
								groupStates.put(2, 3);
							}
							if (groupItems.get(i).size() == checkedApkPaths
									.size()) {
								groupStates.remove(2);
								groupStates.put(2, 2);
							}
							if (checkedApkPaths.size() == 0) {
								groupStates.remove(2);
								groupStates.put(2, 1);
							}
						}
					if (i == 3)
						if (groupItems.get(i) != null) {
							if (checkedProcessPids.size() > 0) {
								groupStates.remove(3);
								groupStates.put(3, 3);
							}
							if (groupItems.get(i).size() == checkedProcessPids
									.size()) {
								groupStates.remove(3);
								groupStates.put(3, 2);
							}
							if (checkedProcessPids.size() == 0) {
								groupStates.remove(3);
								groupStates.put(3, 1);
							}

						}
				}
				adapter.notifyDataSetChanged();
			}
			long s = computeSelectedSize();
			cleanButton.setText(getString(R.string.clean)
					+ "   ("
					+ AppUtils.formatBytesWithPattern(s * 1024L, "#,##0.##")
					+ ")");
			sizeText.setText(AppUtils.formatBytes(s * 1024));
		} catch (Exception e) {
		}
	}

	// First scan stage: lists installed packages, then asks for each package's sizes through a
	// reflectively called getPackageSizeInfo. The sizes come back later on observer callbacks.
	// onPostExecute therefore only starts a timer that waits for the totals to stop changing,
	// saves the per-package lines and starts ScanAppsTask.
	class CacheScanTask extends AsyncTask<Void, String, Void> {
		/**
		 * Totals seen at the previous timer tick.
		 */
		long lastInternalSize = 0L;
		long lastExternalSize = 0L;
		/**
		 * Consecutive timer ticks without a change. Every callback resets it, and five in a row
		 * end the scan.
		 */
		int stableTicks = 0;
		/**
		 * Ticks while both totals are still -1; more than 30 start ScanAppsTask without new cache
		 * data.
		 */
		int waitTicks = 0;
		/**
		 * One "!Q!"-joined line per package, saved as "cached_apps_memory".
		 */
		ArrayList<String> scanResults = new ArrayList<String>();
		/**
		 * Number of status lines published so far; used as the progress value while it is below
		 * 50.
		 */
		int updateCounter;
		/**
		 * Set when the timer ends the scan or the activity finishes. It stops the package loop and
		 * makes late callbacks do nothing.
		 */
		boolean cancelled;
		String statusMessage = "";
		final String scanningLabel = getString(R.string.scanning);
		/**
		 * Counts callbacks so that only every fifth one publishes a status line.
		 */
		int tickCounter, retryCount = 0;
		/**
		 * Package labels by name, filled before any size is requested so that callbacks can name
		 * their package.
		 */
		HashMap<String, String> labelByPackage = new HashMap<String, String>();

		@Override
		protected void onPreExecute() {
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						selectedTotalKb = 0L;
						// -1 marks that no size has been reported yet, which the timer tests
						// before comparing totals.
						internalCacheSize = -1L;
						externalCacheSize = -1L;
					} catch (Exception e) {
						FirebaseCrash.report(e);
						return;
					}

					try {
						// On API 10 and below the progress bar stays hidden.
						if (android.os.Build.VERSION.SDK_INT > 10) {
							((ProgressBar) findViewById(R.id.progressBar1))
									.setVisibility(View.VISIBLE);
						} else
							((ProgressBar) findViewById(R.id.progressBar1))
									.setVisibility(View.GONE);
						statusText.setVisibility(View.VISIBLE);
					} catch (Exception e) {
					}
				}
			});
		}

		@Override
		protected Void doInBackground(Void... params) {
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
			try {
				// Same cachePath derivation that CleanTask repeats before deleting.
				cachePath = (new File(getExternalCacheDir().getParent()))
						.getParent();
			} catch (Exception e) {
				cachePath = null;
			}
			try {
				PackageManager manager = getPackageManager();
				PackageInfo packageInfo;
				List<PackageInfo> packages = manager.getInstalledPackages(0);
				// The loop stops early once cancelled is set.
				for (int i = 0; i < packages.size() && !cancelled; i++) {
					try {
						packageInfo = packages.get(i);
						installedVersions.put(packageInfo.packageName,
								packageInfo.versionCode);
						labelByPackage.put(packageInfo.packageName,
								packageInfo.applicationInfo.loadLabel(
										manager).toString());
					} catch (Exception e) {
					}
				}

				if (packages != null)
					packages.clear();

				// This app's own package gets no size request, and its APKs are later labelled as
				// not installed.
				installedVersions.remove("com.valvorio.mobileoptimizerlite");
				// sizes arrive asynchronously through the observer callbacks
				for (final String pkgName : installedVersions.keySet()) {
					if (cancelled)
						return null;
					else
						try {
							// getPackageSizeInfo is not part of the public API, so it is looked up
							// by name with its (String, IPackageStatsObserver) signature. A
							// failure for one package only skips that package.
							Method getPackageSizeInfo = manager.getClass()
									.getMethod("getPackageSizeInfo",
											String.class,
											IPackageStatsObserver.class);
							getPackageSizeInfo.invoke(manager, pkgName,
									new IPackageStatsObserver.Stub() {
										public void onGetStatsCompleted(
												PackageStats pStats,
												boolean succeeded) {
											try {
												// One callback at a time, and none once the timer has
												// turned the totals to KB.
												synchronized (CacheScanTask.this) {
													if (!cancelled) {
														stableTicks = 0;
														// The first callback adds to the -1 sentinel. Sizes
														// are bytes until the timer converts them.
														internalCacheSize = (internalCacheSize + pStats.cacheSize);
														if (android.os.Build.VERSION.SDK_INT > 10) {
															externalCacheSize = externalCacheSize
																	+ pStats.externalCacheSize;
															scanResults
																	.add(pkgName
																			+ "!Q!"
																			+ pStats.cacheSize
																			+ "!Q!"
																			+ pStats.externalCacheSize
																			+ "!Q!"
																			+ labelByPackage
																					.get(pkgName));

														} else {
															externalCacheSize = 0L;
															scanResults
																	.add(pkgName
																			+ "!Q!"
																			+ pStats.cacheSize
																			+ "!Q!0!Q!"
																			+ labelByPackage
																					.get(pkgName));
														}
														// Post-increment, so the callbacks where the counter
														// reads 0, 5, 10 and so on publish.
														if (tickCounter++ % 5 == 0) {
															publishProgress(scanningLabel
																	+ ": "
																	+ labelByPackage
																			.get(pkgName));
															updateCounter++;
														}
													}
												}

											} catch (Exception e) {
											}
										}
									});
						} catch (Exception e) {

						}
				}
				return null;
			} catch (Exception e) {
				FirebaseCrash.report(e);
			}
			return null;
		}

		/**
		 * Shows the status line, moves the bar while updateCounter is under 50, and shows the byte
		 * total during scanning. Once cancelled is set the totals are KB, so the size text is left
		 * alone.
		 */
		protected void onMeasureProgress(String... value) {

			try {
				statusText.setText(value[0]);
				if (updateCounter < 50)
					progressBar.setProgress(updateCounter);
				if (!cancelled)
					sizeText.setText(AppUtils.formatBytes(internalCacheSize
							+ externalCacheSize));
			} catch (Exception e) {
			}
		}

		/**
		 * Runs from onPostExecute, when every size request has been sent but callbacks may still
		 * be arriving.
		 */
		protected void startPolling(Void arg) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {

						// the scan is treated as finished once the totals stop changing; each stop
						// cancels the timer, which ends its thread
						final Timer timer = new Timer();
						final TimerTask updateTask = new TimerTask() {
							public void run() {
								// Comparison only starts once some callback has moved a total off
								// -1.
								if (internalCacheSize > -1L || externalCacheSize > -1L) {
									if (lastInternalSize == internalCacheSize
											&& lastExternalSize == externalCacheSize) {
										stableTicks += 1;
										publishProgress(getString(R.string.please_wait));
										synchronized (CacheScanTask.this) {
											// Five ticks in a row with equal totals and no
											// callback between them, about five seconds of quiet,
											// end the scan. For example, if callbacks stop just
											// before the 12 s tick, the ticks at 13 to 17 s count
											// up and the fifth one finishes.
											if (stableTicks > 4 && !cancelled) {
												// Bytes become KB here; everything after this treats
												// the totals as KB.
												internalCacheSize = internalCacheSize / 1024L;
												externalCacheSize = externalCacheSize / 1024L;
												AppUtils.saveList(
														scanResults,
														OptimizeActivity.this,
														"cached_apps_memory");
												if (scanResults != null)
													scanResults.clear();
												publishProgress(scanningLabel
														+ ": "
														+ getString(R.string.sd_card));
												if (labelByPackage != null)
													labelByPackage.clear();
												// ScanAppsTask reads the list saved just above.
												new ScanAppsTask().execute();
												cancelled = true;
												timer.cancel();
											}
										}

									}

									lastInternalSize = internalCacheSize;
									lastExternalSize = externalCacheSize;
								} else {
									waitTicks++;
								}
								// Closing the screen ends polling without starting ScanAppsTask.
								if (isFinishing()) {
									cancelled = true;
									timer.cancel();
								}
								// After 31 ticks with no callback at all, ScanAppsTask runs
								// anyway. The totals are still -1, and it reads whatever list an
								// earlier scan saved.
								if (waitTicks > 30) {
									timer.cancel();
									cancelled = true;
									new ScanAppsTask().execute();
								}
							}
						};
						// The first tick comes one second after start, then one every second.
						timer.scheduleAtFixedRate(updateTask, (long) (1000L),
								(long) (1000L));
					} catch (Exception e) {
						FirebaseCrash.report(e);
					}
				}
			});
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			onMeasureProgress(progress);

		}

		@Override
		protected void onPostExecute(Void result) {
			startPolling(result);
		}

	}

	// Cleans everything selected. It asks the system to free cache when the internal cache is
	// chosen, deletes ticked external cache folders and APK files with the same API-level
	// fallbacks as the single-item dialogs, and kills ticked processes. showCleanResult then
	// clears the selections and sets the OptimizerState flags.
	class CleanTask extends AsyncTask<Void, Void, Void> {
		ExpandableListView listView;

		@Override
		protected void onPreExecute() {
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						((ProgressBar) findViewById(R.id.progressBar1))
								.setVisibility(View.VISIBLE);
						statusText.setVisibility(View.VISIBLE);
						statusText.setText(R.string.please_wait);
						listView = (ExpandableListView) findViewById(R.id.app_check_explist);
						listView.setVisibility(View.GONE);
						cleanButton.setVisibility(View.GONE);
					} catch (Exception e) {
					}
				}
			});

		}

		@Override
		protected Void doInBackground(Void... v) {
			try {
				if (internalCacheSelected) {
					PackageManager pm = getPackageManager();
					// freeStorageAndNotify is looked up among the declared methods of the
					// PackageManager's runtime class. Asking for Long.MAX_VALUE free bytes with a
					// null observer requests that as much cache as possible be released. Only the
					// first method with that name is tried.
					Method[] methods = pm.getClass().getDeclaredMethods();
					for (Method m : methods) {
						if (m.getName().equals("freeStorageAndNotify")) {
							try {
								long desiredFreeStorage = Long.MAX_VALUE;
								m.invoke(pm, desiredFreeStorage, null);

							} catch (Exception e) {
							}
							break;
						}
					}
				}
				if (checkedCachePaths != null && checkedCachePaths.size() > 0) {
					try {
						// cachePath is derived again from the external cache dir before any folder
						// is deleted.
						cachePath = (new File(getExternalCacheDir().getParent()))
								.getParent();
					} catch (Exception e) {
						cachePath = null;
					}
					if (cachePath != null) {
						String sdCard = null;
						DocumentFile cardRoot;

						// The URI of the root "/" DocumentFile is found once, and folders that
						// resolve to that same URI are never deleted. Below API 21 it stays empty.
						if (Build.VERSION.SDK_INT >= 21
								&& (cardRoot = AppUtils.getDocumentFile("/",
										OptimizeActivity.this)) != null) {
							sdCard = cardRoot.getUri().toString();
						} else {
							sdCard = "";
						}
						for (String key : checkedCachePaths.keySet()) {
							DocumentFile cardDocument;
							// Empty keys are skipped, so the target never becomes cachePath
							// itself.
							if (key != null && key.length() > 0) {
								if (Build.VERSION.SDK_INT >= 21) {
									if (!AppUtils
											.deleteRecursive(new File(
													cachePath + "/" + key))) {
										cardDocument = AppUtils
												.getDocumentFile(
														(new File(
																cachePath
																		+ "/"
																		+ key))
																.getPath(),
														OptimizeActivity.this);
										if (cardDocument != null
												&& !cardDocument.getUri()
														.toString()
														.contentEquals(sdCard))
											cardDocument.delete();
									}

								} else {
									if (Build.VERSION.SDK_INT >= 19) {
										DeleteErrorListener l1 = new DeleteErrorListener(
												getContentResolver());
										AppUtils.deleteWithCallback(new File(
												cachePath + "/" + key), l1);
									} else
										AppUtils.deleteRecursive(new File(
												cachePath + "/" + key));
								}
							}
						}
					}
				}
				if (checkedApkPaths != null && checkedApkPaths.size() > 0) {
					String sdCard = null;
					DocumentFile cardRoot;
					if (Build.VERSION.SDK_INT >= 21
							&& (cardRoot = AppUtils.getDocumentFile("/",
									OptimizeActivity.this)) != null) {
						sdCard = cardRoot.getUri().toString();
					} else {
						sdCard = "";
					}

					// Keys are APK file paths.
					for (String key : checkedApkPaths.keySet()) {
						try {
							DocumentFile cardDocument;
							if (Build.VERSION.SDK_INT >= 21) {
								if (!(new File(key)).delete()) {
									cardDocument = AppUtils
											.getDocumentFile(key,
													OptimizeActivity.this);
									if (cardDocument != null
											&& !cardDocument.getUri().toString()
													.contentEquals(sdCard))
										cardDocument.delete();
								}

							} else {
								if (Build.VERSION.SDK_INT >= 19) {
									if (!(new File(key)).delete()) {
										DeleteErrorListener l1 = new DeleteErrorListener(
												getContentResolver());
										l1.deleteFile((new File(key)));
									}
								} else
									(new File(key)).delete();
							}
						} catch (Exception e) {
						}
					}
				}
				// Each ticked pid gets SIGKILL, and its stored name is passed to
				// killBackgroundProcesses. A failure for one process does not stop the rest.
				if (checkedProcessPids != null && checkedProcessPids.size() > 0) {
					ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
					try {
						for (Map.Entry<Integer, String> entry : checkedProcessPids
								.entrySet()) {
							try {
								android.os.Process
										.sendSignal(entry.getKey(),
												android.os.Process.SIGNAL_KILL);
								am.killBackgroundProcesses(entry.getValue());
							} catch (Exception e) {
							}
						}
					} catch (Exception e) {
					}

				}
			} catch (Exception e) {
				FirebaseCrash.report(e);
			}

			return null;

		}

		@Override
		protected void onPostExecute(Void result) {
			showCleanResult(result);
		}

		/**
		 * Clears all selections, header states and installedVersions, then sets
		 * OptimizerState.cleanDonePending and cleanResultReady.
		 */
		protected void showCleanResult(Void arg) {
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						((ProgressBar) findViewById(R.id.progressBar1))
								.setVisibility(View.GONE);
						statusText.setVisibility(View.GONE);

						if (checkedCachePaths != null)
							checkedCachePaths.clear();
						if (checkedApkPaths != null)
							checkedApkPaths.clear();
						if (checkedProcessPids != null)
							checkedProcessPids.clear();
						if (groupStates != null)
							groupStates.clear();
						if (installedVersions != null)
							installedVersions.clear();
						OptimizerState.cleanDonePending = true;
						OptimizerState.cleanResultReady = true;
					} catch (Exception e) {
					}
				}
			});
		}
	}

	// Opens the system storage settings as a new task, then writes "4" under "overlay_mess" and
	// starts OverlayWindowService.
	private void openStorageSettings() {
		try {
			Intent intent = new Intent(
					Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			ArrayList<String> data = new ArrayList<String>();
			data.add("4");
			AppUtils.saveList(data, OptimizeActivity.this, "overlay_mess");
			startService(new Intent(OptimizeActivity.this,
					OverlayWindowService.class));
		} catch (Exception e) {

		}
	}

	// When the user grants a folder for request code 42, the tree URI's read and write grant is
	// made persistable, so later DocumentFile deletes keep working after restarts.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			if (resultCode == Activity.RESULT_OK && requestCode == 42) {
				if (android.os.Build.VERSION.SDK_INT >= 21) {
					Uri treeUri = data.getData();

					getContentResolver().takePersistableUriPermission(
							treeUri,
							Intent.FLAG_GRANT_READ_URI_PERMISSION
									| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					AppUtils.showWritePermissions(OptimizeActivity.this);
				}
			}
		} catch (Exception e) {
		}
	}

	// Cancelling CacheScanTask while it runs means its onPostExecute never runs, so neither
	// polling nor ScanAppsTask starts. After the task has finished, its status is no longer
	// RUNNING and nothing is cancelled.
	@Override
	public void onBackPressed() {
		try {
			if (scanTask != null && scanTask.getStatus() == AsyncTask.Status.RUNNING) {
				scanTask.cancel(true);
			}
			super.onBackPressed();
			overridePendingTransition(R.anim.tr_from_left_to_right_2,
					R.anim.slide_out_left);
		} catch (Exception e) {

			super.onBackPressed();
		}
	}

	// Reports the stop to analytics when allowed. Then, if an app settings page was opened, it
	// writes "1" under "overlay_mess" and starts OverlayWindowService. overlayMessages stays
	// non-null afterwards, so this happens once per instance.
	@Override
	protected void onStop() {
		if (AppUtils.getBooleanPref(OptimizeActivity.this, "analytics", true))
			GoogleAnalytics.getInstance(this).reportActivityStop(this);

		super.onStop();
		try {
			if (overlayPending) {
				if (overlayMessages == null) {
					overlayPending = false;
					overlayMessages = new ArrayList<String>();
					overlayMessages.add("1");
					AppUtils.saveList(overlayMessages, OptimizeActivity.this,
							"overlay_mess");
					startService(new Intent(OptimizeActivity.this,
							OverlayWindowService.class));
				}
			}
		} catch (Exception e) {

		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (AppUtils.getBooleanPref(OptimizeActivity.this, "analytics", true))
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	// Unregisters both receivers; the catches absorb the exception thrown for a receiver that is
	// not registered.
	@Override
	protected void onDestroy() {
		try {
			if (stopReceiver != null)
				unregisterReceiver(stopReceiver);
		} catch (Exception e) {
		}
		try {
			if (finishReceiver != null)
				unregisterReceiver(finishReceiver);
		} catch (Exception e) {
		}

		super.onDestroy();
	}

}
