/*
 * Shows a list of battery-saving tips built from the device's current settings, and lets the user
 * open a detail dialog for each one. A background AsyncTask reads brightness, screen timeout,
 * Bluetooth, mobile data, Wi-Fi, location and wallpaper state. For each check it builds a TipItem
 * with a short summary, an HTML detail and an ok or info icon, and posts the item to the UI
 * thread. The task's first progress update binds the ListView to a TipsAdapter over that list, and
 * its completion wires item clicks to the dialog. Per-tip ignore preferences turn a suggestion
 * back into a plain status line, and the shared OptimizerState.refreshTips flag makes a dialog
 * close or the next onStart rerun the whole load.
 */
package com.valvorio.mobileoptimizerlite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.crash.FirebaseCrash;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint({ "NewApi", "UseSparseArrays" })
public class BatteryTipsActivity extends Activity {

	private ListView 						tipsList;

	// Replaced with a fresh list at the start of each load, appended to only on the UI thread
	// through addTip, and handed to the adapter on that load's first progress update.
	private ArrayList<TipItem> 				tips;

	// Recreated on each load's first progress update, so after a reload it wraps the newest tips
	// list.
	private TipsAdapter 					tipsAdapter;

	// Static, so it is shared by every instance of this activity; each onCreate resets it to an
	// empty map, and onClickCleanBtn goes on only when it holds entries.
	protected static HashMap<Integer,String> selectedItems;
	// Static progress value that the load task resets to 0 before each run.
	protected static double loadProgress;
	

	// Row icons: topAppsIcon is used for position 7 and defaultIcon for every other row; either
	// stays null if its resource lookup fails.
	private Drawable topAppsIcon, defaultIcon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.battery_tips_list);

		// Tracking errors are caught so they do not stop onCreate. The opt-out is set only when
		// the analytics pref is false and the app is not already opted out; a true pref does not
		// clear an earlier opt-out here.
		try {
			((AppOptimizerLite) getApplication()).getTracker(
					AppOptimizerLite.TrackerName.APP_TRACKER);
			// if analytics = false then opt out analytics for this app
			if (!AppUtils.getBooleanPref(this, "analytics", true)
					&& !GoogleAnalytics.getInstance(this).getAppOptOut()) {
				GoogleAnalytics.getInstance(this).setAppOptOut(true);
			}
		} catch (Exception e) {
		}

		// API 21 added the theme-aware getDrawable overload; older releases use the
		// single-argument form.
		try {
			if (Build.VERSION.SDK_INT >= 21) {

				this.defaultIcon = getResources().getDrawable(
						R.drawable.battery_tips_icon, null);
				this.topAppsIcon = getResources().getDrawable(
						R.drawable.top_apps, null);

			} else {

				this.defaultIcon = getResources().getDrawable(
						R.drawable.battery_tips_icon);
				this.topAppsIcon = getResources().getDrawable(
						R.drawable.top_apps);

			}
		} catch (Resources.NotFoundException nfe) {
		}

		selectedItems = new HashMap<Integer,String>();

		// load tips
		new TipsLoadTask().execute();
	}

	// Loads the tips off the UI thread. Each run rebuilds the list from scratch, so it can be
	// started again after a setting or an ignore preference changes.
	@SuppressLint("NewApi")
	class TipsLoadTask extends AsyncTask<Void, Integer, Void> {

		TextView 		titleText;
		ProgressBar 	progressBar;
		/**
		 * Counter passed to publishProgress; only a value of 0 makes onProgressUpdate bind the
		 * list.
		 */
		int 			stepCount = 0;
		
		BluetoothAdapter bluetoothAdapter;

		@Override
		protected void onPreExecute() {
			try {
				// Fetched before the work starts; a null adapter, or an exception here, makes the
				// Bluetooth tip report not supported.
				bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			} catch (Exception e) {
				bluetoothAdapter = null;
			}
			loadProgress = 0;
		}

		protected Void doInBackground(Void... params) {
			// Sets the worker thread to normal priority for the duration of the scan.
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

			Drawable infoImage = null, okImage = null;
			// If a status drawable is missing, the icon stays null and getView leaves that row's
			// info image untouched.
			try {
				if (Build.VERSION.SDK_INT >= 21) {
					infoImage = getResources().getDrawable(
							R.drawable.battery_tips_info, null);
					okImage = getResources().getDrawable(
							R.drawable.battery_tips_ok, null);
				} else {
					infoImage = getResources().getDrawable(
							R.drawable.battery_tips_info);
					okImage = getResources().getDrawable(
							R.drawable.battery_tips_ok);
				}
			} catch (Resources.NotFoundException nfe) {
			}

			// Each run starts from a new, empty list; the adapter from a previous run keeps
			// pointing at the old list until this run's first progress update builds a new
			// adapter.
			tips = new ArrayList<TipItem>();

			try {

				// The array order fixes each tip's index. That index is both the switch case here
				// and the tipType the adapter and dialog use, so reordering it changes which
				// settings screen and ignore pref a row gets.
				String tipNames[] = { getString(R.string.screen_brightness),
						getString(R.string.bluetooth),
						getString(R.string.mobile_data),
						getString(R.string.wi_fi), getString(R.string.gps),
						getString(R.string.live_wallpaper),
						getString(R.string.battery_info) };
				
				for (int i = 0; i < tipNames.length; i++) {
					// Later cases reuse the variables declared in case 0, since the whole switch
					// body is one scope; each case assigns them before use.
					switch (i) {
					case 0:
						// Brightness stays 0 when the setting is missing, which reads as 0 % and
						// does not trigger the brightness suggestion.
						float brightness = 0;
						try {
							brightness = android.provider.Settings.System
									.getInt(getContentResolver(),
											Settings.System.SCREEN_BRIGHTNESS);
						} catch (Settings.SettingNotFoundException e) {
						}
						// SCREEN_BRIGHTNESS is on a 0-255 scale and is converted to a percentage;
						// for example 230 gives 230 / 255 * 100 = 90.2, shown as 90 %.
						float bprogress = brightness / 255.0f * 100;
						// Default used when the timeout setting is missing. It is already in
						// seconds and equals the threshold, so it raises no suggestion.
						int tsec = 60;
						try {
							tsec = android.provider.Settings.System.getInt(
									getContentResolver(),
									Settings.System.SCREEN_OFF_TIMEOUT);
							// The setting is in milliseconds: 120000 becomes 120 seconds, which
							// exceeds 60 and triggers the timeout suggestion.
							tsec = tsec / 1000;
						} catch (Settings.SettingNotFoundException e) {
						}
						// HTML status block shared by every outcome; the suggestion variants
						// append to it.
						String des = "<br><b>"
								+ getString(R.string.brightness)
								+ ":</b> "
								+ (int) bprogress
								+ " %<br><b>"
								+ getString(R.string.screen_timeout)
								+ ":</b> "
								+ AppUtils.formatSeconds(tsec)
								+ "<br>";
						String des_s = "";
						Drawable state = okImage;
						String sugest = getString(R.string.suggestion);
						// Over 80 % switches the icon to info and appends the lower-brightness
						// text to both the summary and the detail.
						if (bprogress > 80) {
							sugest = sugest
									+ ": "
									+ getString(R.string.lower_brightness);
							des_s = des
									+ "<br><b>"
									+ getString(R.string.suggestion)
									+ ":</b> "
									+ getString(R.string.lower_brightness)
									+ "<br>";
							state = infoImage;
						}
						// When both thresholds are exceeded, the summary joins the two suggestions
						// with a comma and the detail replaces the brightness-only version; for 90
						// % and 120 s both suggestions appear.
						if (tsec > 60) {
							if (bprogress > 80) {
								sugest = sugest
										+ ", "
										+ getString(R.string.set_screen_timeout);
								des_s = des
										+ "<br><b>"
										+ getString(R.string.suggestion)
										+ ":</b> "
										+ getString(R.string.lower_brightness)
										+ ". "
										+ getString(R.string.set_screen_timeout)
										+ "<br>";
							} else {
								sugest = sugest
										+ ": "
										+ getString(R.string.set_screen_timeout);
								des_s = des
										+ "<br><b>"
										+ getString(R.string.suggestion)
										+ ":</b> "
										+ getString(R.string.set_screen_timeout)
										+ "<br>";
							}
							state = infoImage;
						}

						// The empty branch keeps the suggestion. The else branch runs when neither
						// threshold is exceeded or the brightness tip is ignored, and resets the
						// row to an ok icon with the measured values, for example 40 % and a 30
						// second timeout.
						if ((bprogress > 80 || tsec > 60)
								&& !AppUtils.getBooleanPref(
										BatteryTipsActivity.this,
										"ignore_brightness", false)) {
						} else {
							state = okImage;
							sugest = getString(R.string.brightness)
									+ ": "
									+ (int) bprogress
									+ " % , "
									+ getString(R.string.screen_timeout)
									+ ": "
									+ AppUtils.formatSeconds(tsec);
							des_s = des;
						}
						addTip(tipNames[i], sugest, state, des_s);
						break;
					case 1:
						sugest = getString(R.string.suggestion) + ": ";
						des = "<br><b>" + getString(R.string.bluetooth)
								+ ":</b> ";
						// A null adapter means no Bluetooth adapter was found, and this is
						// reported with an ok icon.
						if (bluetoothAdapter == null) {
							state = okImage;
							des_s = des + getString(R.string.not_supported);
							sugest = getString(R.string.bluetooth) + ": "
									+ getString(R.string.not_supported);
						} else {
							if (bluetoothAdapter.isEnabled()) {
								des_s = des + getString(R.string.on)
										+ "<br><br><b>"
										+ getString(R.string.suggestion)
										+ ":</b> "
										+ getString(R.string.swith_off_bluetooth);
								sugest = sugest
										+ getString(R.string.swith_off_bluetooth);
								state = infoImage;

								// The ignore pref only matters while Bluetooth is on: it drops the
								// suggestion and shows a plain on status.
								if (AppUtils.getBooleanPref(
										BatteryTipsActivity.this,
										"ignore_bluetooth", false)) {
									des_s = "<br><b>"
											+ getString(R.string.bluetooth)
											+ ":</b> "
											+ getString(R.string.on);
									state = okImage;
									sugest = getString(R.string.bluetooth)
											+ ": " + getString(R.string.on);
								}
							} else {
								state = okImage;
								des_s = des + getString(R.string.off) + "<br>";
								sugest = getString(R.string.bluetooth) + ": "
										+ getString(R.string.off);
							}
						}
						addTip(tipNames[i], sugest, state, des_s);
						break;
					case 2:
						sugest = getString(R.string.suggestion) + ": ";
						des = "<br><b>" + getString(R.string.mobile_data)
								+ ":</b> ";
						// Mobile data counts as wasteful only while Wi-Fi is also connected;
						// mobile data alone, or mobile data off, gives an ok status.
						boolean mobiledata = AppUtils
								.isMobileDataEnabled(BatteryTipsActivity.this);
						boolean wifi = AppUtils
								.isWifiConnected(BatteryTipsActivity.this);
						if (mobiledata) {
							if (wifi) {
								state = infoImage;
								sugest = sugest + getString(R.string.turn_off)
										+ " " + getString(R.string.mobile_data);
								des_s = des + getString(R.string.on)
										+ "<br><b>" + getString(R.string.wi_fi)
										+ ":</b> " + getString(R.string.on)
										+ "<br><br><b>"
										+ getString(R.string.suggestion)
										+ ":</b> " + getString(R.string.turn_off) + " " + getString(R.string.mobile_data);

								// Ignoring this tip keeps the on status but removes the turn-off
								// suggestion and the info icon.
								if (AppUtils.getBooleanPref(
										BatteryTipsActivity.this,
										"ignore_mobiledata", false)) {
									des_s = "<br><b>"
											+ getString(R.string.mobile_data)
											+ ":</b> "
											+ getString(R.string.on);
									state = okImage;
									sugest = getString(R.string.mobile_data)
											+ ": " + getString(R.string.on);
								}
							} else {
								des_s = "<br><b>"
										+ getString(R.string.mobile_data)
										+ ":</b> " + getString(R.string.on);
								state = okImage;
								sugest = getString(R.string.mobile_data) + ": "
										+ getString(R.string.on);
							}
						} else {
							des_s = "<br><b>" + getString(R.string.mobile_data)
									+ ":</b> " + getString(R.string.off);
							state = okImage;
							sugest = getString(R.string.mobile_data) + ": "
									+ getString(R.string.off);
						}
						addTip(tipNames[i], sugest, state, des_s);
						break;
					case 3:
						sugest = getString(R.string.suggestion) + ": ";
						des = "<br><b>" + getString(R.string.wi_fi) + ":</b> ";
						wifi = AppUtils.isWifiConnected(BatteryTipsActivity.this);
						// While connected, any sleep policy other than WIFI_SLEEP_POLICY_NEVER
						// produces an info row; a disconnected Wi-Fi is always ok.
						int wfp = AppUtils.getWifiSleepPolicy(BatteryTipsActivity.this);
						if (wifi) {
							if (wfp != Settings.Global.WIFI_SLEEP_POLICY_NEVER) {
								// On API 10 and below the detail uses the wifi_sleep_policy text,
								// on later releases keep_wifi_on_sleep.
								if (Build.VERSION.SDK_INT <= 10) {
									sugest = sugest
											+ getString(R.string.wifi_sleep_policy);
									des_s = des + getString(R.string.on)
											+ "<br><br><b>"
											+ getString(R.string.suggestion)
											+ ":</b> "
											+ getString(R.string.wifi_sleep_policy);
								} else {
									sugest = sugest
											+ getString(R.string.keep_wifi_on_sleep);
									des_s = des + getString(R.string.on)
											+ "<br><br><b>"
											+ getString(R.string.suggestion)
											+ ":</b> "
											+ getString(R.string.keep_wifi_on_sleep);
								}
								state = infoImage;

								// Ignoring the Wi-Fi tip shows a plain on status instead of the
								// sleep policy suggestion.
								if (AppUtils.getBooleanPref(
										BatteryTipsActivity.this, "ignore_wifi",
										false)) {
									des_s = "<br><b>"
											+ getString(R.string.wi_fi)
											+ ":</b> "
											+ getString(R.string.on);
									state = okImage;
									sugest = getString(R.string.wi_fi)
											+ ": " + getString(R.string.on);
								}
							} else {
								sugest = getString(R.string.wi_fi) + ": "
										+ getString(R.string.on);
								des_s = des + getString(R.string.on);
								state = okImage;
							}
						} else {
							state = okImage;
							sugest = getString(R.string.wi_fi) + ": "
									+ getString(R.string.off);
							des_s = des + getString(R.string.off);
						}

						addTip(tipNames[i], sugest, state, des_s);
						break;
					case 4:
						sugest = getString(R.string.suggestion) + ": ";
						des = "<br><b>" + getString(R.string.gps) + ":</b> ";
						boolean gps = AppUtils.isGpsEnabled(BatteryTipsActivity.this);
						if (gps) {
							// From API 19 the location mode is checked: battery-saving mode counts
							// as fine and any other mode suggests changing it; older releases
							// suggest turning GPS off entirely.
							if (Build.VERSION.SDK_INT >= 19) {
								int locmod = AppUtils.getLocationMode(BatteryTipsActivity.this);
								if (locmod == Settings.Secure.LOCATION_MODE_BATTERY_SAVING) {
									des_s = "<br><b>" + getString(R.string.gps)
											+ ":</b> " + getString(R.string.on);
									state = okImage;
									sugest = getString(R.string.gps) + ": "
											+ getString(R.string.on);
								} else {
									sugest = sugest
											+ getString(R.string.set_location_mode);
									des_s = des + getString(R.string.on)
											+ "<br><br><b>"
											+ getString(R.string.suggestion)
											+ ":</b> "
											+ getString(R.string.set_location_mode);
									state = infoImage;
								}

							} else {
								sugest = sugest
										+ getString(R.string.swith_off_gps);
								des_s = des + getString(R.string.on)
										+ "<br><br><b>"
										+ getString(R.string.suggestion)
										+ ":</b> "
										+ getString(R.string.swith_off_gps);
								state = infoImage;
							}

							// The ignore pref is applied after either branch, so it overrides both
							// the location mode and the GPS-off suggestions.
							if (AppUtils.getBooleanPref(
									BatteryTipsActivity.this, "ignore_gps", false)) {
								des_s = "<br><b>" + getString(R.string.gps)
										+ ":</b> " + getString(R.string.on);
								state = okImage;
								sugest = getString(R.string.gps) + ": "
										+ getString(R.string.on);
							}
						} else {
							des_s = "<br><b>" + getString(R.string.gps)
									+ ":</b> " + getString(R.string.off);
							state = okImage;
							sugest = getString(R.string.gps) + ": "
									+ getString(R.string.off);
						}
						addTip(tipNames[i], sugest, state, des_s);
						break;
					case 5:
						sugest = getString(R.string.suggestion) + ": ";
						des = "<br><b>" + getString(R.string.live_wallpaper)
								+ ":</b> ";
						// A live wallpaper produces an info row unless ignore_live_wallpaper is
						// set.
						boolean hasWallpaper = AppUtils.hasWallpaper(BatteryTipsActivity.this);
						if (hasWallpaper) {
							sugest = sugest
									+ getString(R.string.turn_off_live_wallpaper);
							des_s = des + getString(R.string.on)
									+ "<br><br><b>"
									+ getString(R.string.suggestion)
									+ ":</b> "
									+ getString(R.string.turn_off_live_wallpaper);
							state = infoImage;

							if (AppUtils.getBooleanPref(
									BatteryTipsActivity.this,
									"ignore_live_wallpaper", false)) {
								des_s = "<br><b>"
										+ getString(R.string.live_wallpaper)
										+ ":</b> "
										+ getString(R.string.on);
								state = okImage;
								sugest = getString(R.string.live_wallpaper)
										+ ": " + getString(R.string.on);
							}

						} else {
							des_s = "<br><b>"
									+ getString(R.string.live_wallpaper)
									+ ":</b> " + getString(R.string.off);
							state = okImage;
							sugest = getString(R.string.live_wallpaper) + ": "
									+ getString(R.string.off);
						}
						addTip(tipNames[i], sugest, state, des_s);
						break;
					case 6:
						// The battery info row has no status check and an empty detail; tapping it
						// opens the system battery usage screen instead of the dialog.
						sugest = getString(R.string.find_what_drain_battery);
						state = okImage;
						addTip(tipNames[i], sugest, state, "");
						break;
					case 7:
						addTip(tipNames[i],
								getString(R.string.top_apps_by_cpu),
								getResources().getDrawable(
										R.drawable.transparent), "");

						break;
					}
				}

				// A single progress call after the loop; its value 0 makes onProgressUpdate build
				// the adapter over the tips list.
				publishProgress(stepCount++);

			} catch (Exception e) {
				// An exception skips the publishProgress call, so this run binds no new adapter;
				// the error goes to crash reporting.
				FirebaseCrash.report(e);
			}

			return null;
		}

		protected void onProgressUpdate(Integer... progress) {
			try {
				// Progress 0 looks up the views and binds a new adapter over the current tips
				// list; any other value only refreshes the existing adapter.
				if (progress[0] == 0) {
					// first update: bind the list to its adapter
					try {
						tipsList = (ListView) findViewById(R.id.battery_tips_list);
						titleText = (TextView) findViewById(R.id.titletext);
						progressBar = (ProgressBar) findViewById(R.id.progress_loader);
						progressBar.setVisibility(View.VISIBLE);
						tipsAdapter = new TipsAdapter(BatteryTipsActivity.this,
								R.layout.battery_row_list, tips);
						// A cache color hint of 0 makes the list draw rows with a transparent
						// background while scrolling.
						tipsList.setCacheColorHint(0);
						tipsList.setAdapter(tipsAdapter);
					} catch (Exception e) {
					}
				} else {
					// later updates: refresh the list
					try {
						if (tipsAdapter != null)
							tipsAdapter.notifyDataSetChanged();
					} catch (Exception e) {
					}
				}

			} catch (Exception e) {
			}
		}

		protected void onPostExecute(Void result) {
			showTips(result);
		}

		/**
		 * Click handling is attached after the load finishes, and only when at least one tip was
		 * added and the list view was found.
		 */
		protected void showTips(Void result) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// show tips and handle clicks on them
						if (tips != null && !tips.isEmpty()) {
							if (tipsList != null) {
								tipsList.scheduleLayoutAnimation();
								tipsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									@Override
									public void onItemClick(
											AdapterView<?> parent, View view,
											int pos, long id) {

										final Dialog d = new Dialog(
												BatteryTipsActivity.this);
										try {
											// Window features must be requested before
											// setContentView, so the title is removed first.
											d.requestWindowFeature(Window.FEATURE_NO_TITLE);
										} catch (Exception e) {
										}

										try {

											// The holder comes from the row's tag, and the TipItem
											// from the name view's tag, which getView sets to the
											// entry at that position.
											final TipViewHolder holder = (TipViewHolder) view
													.getTag();

											final TipItem item = (TipItem) holder.name
													.getTag();

											d.setContentView(R.layout.custom_dialog_15);
											d.getWindow()
													.setBackgroundDrawableResource(
															R.drawable.transp_backgr);

											TextView message = (TextView) d
													.findViewById(R.id.dMessage);

											CheckBox ignore = (CheckBox) d
													.findViewById(R.id.ignore);

											// tipType equals the row position, so 0 to 5 map to
											// brightness, Bluetooth, mobile data, Wi-Fi, GPS and
											// live wallpaper, in tipNames order.
											if (holder != null && item != null) {
												try {
													// Each branch binds the checkbox to one ignore pref.
													// The listener is attached before setChecked(true),
													// so restoring a saved true state also fires it,
													// which writes the pref again and sets refreshTips.
													if (holder.tipType == 0) {
														ignore.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
															@Override
															public void onCheckedChanged(
																	CompoundButton buttonView,
																	boolean isChecked) {
																if (isChecked)
																	AppUtils.setBooleanPref(
																			BatteryTipsActivity.this,
																			"ignore_brightness",
																			true);
																else
																	AppUtils.setBooleanPref(
																			BatteryTipsActivity.this,
																			"ignore_brightness",
																			false);

																// Marks the list stale, so closing the dialog or
																// coming back to the activity reloads it with the
																// new ignore state.
																OptimizerState.refreshTips = true;
															}
														});

														if (AppUtils
																.getBooleanPref(
																		BatteryTipsActivity.this,
																		"ignore_brightness",
																		false))
															ignore.setChecked(true);
													}

													if (holder.tipType == 1) {
														ignore.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
															@Override
															public void onCheckedChanged(
																	CompoundButton buttonView,
																	boolean isChecked) {
																if (isChecked)
																	AppUtils.setBooleanPref(
																			BatteryTipsActivity.this,
																			"ignore_bluetooth",
																			true);
																else
																	AppUtils.setBooleanPref(
																			BatteryTipsActivity.this,
																			"ignore_bluetooth",
																			false);

																OptimizerState.refreshTips = true;
															}
														});
														if (AppUtils
																.getBooleanPref(
																		BatteryTipsActivity.this,
																		"ignore_bluetooth",
																		false))
															ignore.setChecked(true);
													}

													if (holder.tipType == 2) {
														ignore.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
															@Override
															public void onCheckedChanged(
																	CompoundButton buttonView,
																	boolean isChecked) {
																if (isChecked)
																	AppUtils.setBooleanPref(
																			BatteryTipsActivity.this,
																			"ignore_mobiledata",
																			true);
																else
																	AppUtils.setBooleanPref(
																			BatteryTipsActivity.this,
																			"ignore_mobiledata",
																			false);

																OptimizerState.refreshTips = true;
															}
														});
														if (AppUtils
																.getBooleanPref(
																		BatteryTipsActivity.this,
																		"ignore_mobiledata",
																		false))
															ignore.setChecked(true);
													}

													if (holder.tipType == 3) {
														ignore.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
															@Override
															public void onCheckedChanged(
																	CompoundButton buttonView,
																	boolean isChecked) {
																if (isChecked)
																	AppUtils.setBooleanPref(
																			BatteryTipsActivity.this,
																			"ignore_wifi",
																			true);
																else
																	AppUtils.setBooleanPref(
																			BatteryTipsActivity.this,
																			"ignore_wifi",
																			false);

																OptimizerState.refreshTips = true;
															}
														});
														if (AppUtils
																.getBooleanPref(
																		BatteryTipsActivity.this,
																		"ignore_wifi",
																		false))
															ignore.setChecked(true);
													}

													if (holder.tipType == 4) {
														ignore.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
															@Override
															public void onCheckedChanged(
																	CompoundButton buttonView,
																	boolean isChecked) {
																if (isChecked)
																	AppUtils.setBooleanPref(
																			BatteryTipsActivity.this,
																			"ignore_gps",
																			true);
																else
																	AppUtils.setBooleanPref(
																			BatteryTipsActivity.this,
																			"ignore_gps",
																			false);

																OptimizerState.refreshTips = true;
															}
														});
														if (AppUtils
																.getBooleanPref(
																		BatteryTipsActivity.this,
																		"ignore_gps",
																		false))
															ignore.setChecked(true);
													}

													if (holder.tipType == 5) {
														ignore.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
															@Override
															public void onCheckedChanged(
																	CompoundButton buttonView,
																	boolean isChecked) {
																if (isChecked)
																	AppUtils.setBooleanPref(
																			BatteryTipsActivity.this,
																			"ignore_live_wallpaper",
																			true);
																else
																	AppUtils.setBooleanPref(
																			BatteryTipsActivity.this,
																			"ignore_live_wallpaper",
																			false);

																OptimizerState.refreshTips = true;
															}
														});
														if (AppUtils
																.getBooleanPref(
																		BatteryTipsActivity.this,
																		"ignore_live_wallpaper",
																		false))
															ignore.setChecked(true);
													}
													// The detail string built by the load task is
													// rendered as HTML in the dialog body.
													message.setText(Html
															.fromHtml(item.detail));
												} catch (Exception e) {
												}
											}

											((Button) d.findViewById(R.id.button2))
													.setOnClickListener(new View.OnClickListener() {
														@Override
														public void onClick(
																View v) {
															d.dismiss();

															// Reloads only when something changed; the flag is
															// cleared first so onStart does not start a second
															// load for the same change.
															if (OptimizerState.refreshTips) {
																OptimizerState.refreshTips = false;
																new TipsLoadTask()
																		.execute();
															}
														}
													});

											((Button) d.findViewById(R.id.button1))
													.setOnClickListener(new View.OnClickListener() {
														@Override
														public void onClick(
																View v) {
															try {
																// Set before leaving, so onStart reloads the tips
																// when the user comes back from the settings screen.
																OptimizerState.refreshTips = true;
																if (holder.tipType == 0)
																	startActivity(new Intent(
																			android.provider.Settings.ACTION_DISPLAY_SETTINGS));

																if (holder.tipType == 1)
																	startActivity(new Intent(
																			android.provider.Settings.ACTION_BLUETOOTH_SETTINGS));

																// Mobile data opens the general settings screen, and
																// Wi-Fi opens the Wi-Fi IP settings screen.
																if (holder.tipType == 2)
																	startActivity(new Intent(
																			Settings.ACTION_SETTINGS));

																if (holder.tipType == 3)
																	startActivity(new Intent(
																			android.provider.Settings.ACTION_WIFI_IP_SETTINGS));

																if (holder.tipType == 4)
																	startActivity(new Intent(
																			android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));

																if (holder.tipType == 5)
																	startActivity(new Intent(
																			Intent.ACTION_SET_WALLPAPER));
															} catch (Exception e) {
															}
															d.dismiss();
														}
													});
											d.setOnKeyListener(new DialogInterface.OnKeyListener() {
												@Override
												public boolean onKey(
														DialogInterface dialog,
														int keyCode,
														KeyEvent event) {
													// Acts only on a completed, non-cancelled back
													// release; other key events return false and get the
													// default handling. It follows the same reload rule
													// as the close button.
													if (keyCode == KeyEvent.KEYCODE_BACK
															&& event.getAction() == KeyEvent.ACTION_UP
															&& !event.isCanceled()) {
														dialog.cancel();
														if (OptimizerState.refreshTips) {
															OptimizerState.refreshTips = false;
															new TipsLoadTask()
																	.execute();
														}
														return true;
													}
													return false;
												}
											});

											AppUtils.applyButtonFont(
													(Button) d
															.findViewById(R.id.button1),
													BatteryTipsActivity.this);
											AppUtils.applyButtonFont(
													(Button) d
															.findViewById(R.id.button2),
													BatteryTipsActivity.this);
											AppUtils.applyFont(
													(TextView) d
															.findViewById(R.id.app_name),
													BatteryTipsActivity.this);
											AppUtils.applyFont(message,
													BatteryTipsActivity.this);

											// Row 6 skips the dialog and opens the system battery
											// usage summary by its action string, so the dialog
											// built above is not shown for that row.
											if (holder.tipType == 7) {
												// nothing to show for this row
											} else if (holder.tipType == 6) {
												// battery info opens the system battery usage screen
												try {
													startActivity(new Intent(
															"android.intent.action.POWER_USAGE_SUMMARY"));
												} catch (Exception e) {
												}
											} else {
												d.show();
											}

										} catch (Exception ex) {
										}
									}
								});
							}
						}
						// If the first progress update did not bind these views, the null access
						// here lands in the catch and is reported.
						progressBar.setVisibility(View.GONE);
						titleText.setSelected(true);

					} catch (Exception e) {
						FirebaseCrash.report(e);
					}
				}
			});
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Activity start and stop are reported only while the analytics pref is on, which it is by
		// default.
		if (AppUtils.getBooleanPref(this, "analytics", true))
			GoogleAnalytics.getInstance(this).reportActivityStart(this);

		try {
			// A set refreshTips flag, for example after returning from a settings screen opened by
			// the dialog, triggers one reload; clearing the flag first keeps a later onStart from
			// repeating it.
			if (OptimizerState.refreshTips) {
				OptimizerState.refreshTips = false;
				new TipsLoadTask().execute();
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onStop() {
		if (AppUtils.getBooleanPref(this, "analytics", true))
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}

	// One row: the title and summary are shown in the list as HTML, the detail fills the dialog,
	// and the icon is the ok or info status image.
	protected class TipItem {
		protected String title, description, detail;
		protected Drawable icon;
	}

	// Binds TipItems to battery_row_list rows using the view holder pattern; the holder field is
	// overwritten on each getView call and used only within it.
	protected class TipsAdapter extends ArrayAdapter<TipItem> {

		private ArrayList<TipItem> appsList;
		private TipViewHolder holder;

		public TipsAdapter(Context context, int textViewResourceId,
				ArrayList<TipItem> objects) {
			super(context, textViewResourceId, objects);
			this.appsList = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			try {

				View row = convertView;

				try {
					// A recycled row already carries its holder in its tag. A new row is inflated,
					// and its child views are looked up once and cached in a new holder.
					if (row != null) {
						holder = (TipViewHolder) row.getTag();
					} else {
						LayoutInflater inflater = (LayoutInflater) getSystemService(
								LAYOUT_INFLATER_SERVICE);

						row = inflater.inflate(R.layout.battery_row_list,
								parent, false);

						holder = new TipViewHolder();

						holder.icon = (ImageView) row
								.findViewById(R.id.icon);

						holder.name = (TextView) row
								.findViewById(R.id.tips_name);

						holder.descriptionView = (TextView) row
								.findViewById(R.id.tips_description);
						holder.descriptionView.setSelected(true);

						holder.infoImage = (ImageView) row
								.findViewById(R.id.tips_image_info);
						
						holder.row = (LinearLayout) row
								.findViewById(R.id.app_row);

						row.setTag(holder);
					}
				} catch (Exception e) {
					// If inflation or lookup fails, the row, which may be null, is returned
					// unbound.
					return row;
				}

				TipItem entry = null;
				try {
					entry = appsList.get(position);
				} catch (Exception e) {
				}

				if (entry != null) {

					try {
						holder.name.setTag(entry);
						// tipType records the position, which the click handler uses to pick the
						// ignore pref and settings screen; recycled rows get it rewritten here.
						holder.tipType = position;
						
						// setBackground exists from API 16, the release just above
						// ICE_CREAM_SANDWICH_MR1; older releases use setBackgroundDrawable.
						if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
							if (position == 7)
								holder.icon.setBackground(topAppsIcon);
							else
								holder.icon.setBackground(defaultIcon);
						} else {
							if (position == 7)
								holder.icon.setBackgroundDrawable(topAppsIcon);
							else
								holder.icon.setBackgroundDrawable(defaultIcon);
						}
						// A null status icon leaves whatever background the recycled view already
						// had.
						if (entry.icon != null) {
							if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
								holder.infoImage.setBackground(entry.icon);
							else
								holder.infoImage
										.setBackgroundDrawable(entry.icon);
						}
						holder.name.setText(Html.fromHtml(entry.title));
						holder.descriptionView.setText(Html
								.fromHtml(entry.description));

					} catch (Exception ex) {
					}

				}
				return row;
			} catch (Exception e) {
			}
			// Reached only if something outside the inner catches throws, in which case the
			// unbound convertView is returned.
			return convertView;
		}

	}

	// Cached child views for one list row, plus the position-based tip type read by the click
	// handler.
	class TipViewHolder {
		ImageView icon;
		TextView name, descriptionView;
		LinearLayout row;
		ImageView infoImage;
		int tipType;
	}

	// Called from the worker thread. The append is posted to the UI thread, so the list the
	// adapter reads is changed only there. Exceptions are swallowed, so a failed append just
	// leaves that tip out.
	private void addTip(final String name, final String description,
			final Drawable state, final String detail) {
		
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				
				try {
					TipItem newItem = new TipItem();
					newItem.title = name;
					newItem.description = description;
					newItem.icon = state;
					newItem.detail = detail;
					tips.add(newItem);
				} catch (Exception e) {
				}

			}
		});

	}

	// Bound from the layout; closes the screen with the same slide animation as the back key.
	public void goBack(View v) {
		finish();
		overridePendingTransition(R.anim.tr_from_left_to_right_2,
				R.anim.slide_out_left);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The transition is overridden after the default back handling has finished the activity.
		overridePendingTransition(R.anim.tr_from_left_to_right_2,
				R.anim.slide_out_left);
	}

	// An empty selection shows a toast. Otherwise a scan is flagged as pending,
	// CleanFinishActivity is started and this screen finishes. A null map does nothing.
	public void onClickCleanBtn(View v) {
		try {
			if (selectedItems != null) {
				if (selectedItems.size() == 0) {
					Toast.makeText(BatteryTipsActivity.this, R.string.please_select,
							Toast.LENGTH_SHORT).show();
				}else{
					OptimizerState.scanPending = true;
					startActivity(new Intent(BatteryTipsActivity.this, CleanFinishActivity.class));
					finish();
				}
			}
		} catch (Exception e) {
		}
	}

}
