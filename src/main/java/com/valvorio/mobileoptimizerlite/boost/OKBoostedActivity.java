/*
 * Shows the result screen after an optimization run, picking its title, panels and figures from
 * the "ops" and "boosted" intent extras. Memory results appear at once, while junk-cleaning
 * results (ops 3 or 4) appear after a 3.2 second delay. When the "ads" preference is on, it loads
 * a native ad sized to the screen width and prepares a static interstitial. The interstitial is
 * shown only when the user leaves through goBack or the back key. It reads shared static figures
 * from OptimizerState and OptimizeActivity for the amounts it displays and shares.
 */
package com.valvorio.mobileoptimizerlite.boost;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;
import com.valvorio.mobileoptimizerlite.CpuCoolDownActivity;
import com.valvorio.mobileoptimizerlite.OptimizeActivity;
import com.valvorio.mobileoptimizerlite.R;
import com.valvorio.mobileoptimizerlite.OptimizerState;
import com.valvorio.mobileoptimizerlite.AppUtils;
import com.valvorio.mobileoptimizerlite.animations.AnimationBuilder;

@SuppressLint("NewApi")
public class OKBoostedActivity extends Activity {
	/**
	 * Read from the "ops" extra, with 0 when absent; it selects the display branch in onCreate and
	 * the share text in the share click handler.
	 */
	private int operationType;
	private Animation slideInDownAnim,fadeOutAnim,fadeInAnim;
	/**
	 * Read from the "boosted" extra and consulted only when operationType is 1: true shows the
	 * plain "RAM released" panel, false shows the released megabyte figure instead.
	 */
	private boolean isBoosted;
	private RelativeLayout rootLayout;
	private TextView releasedText;
	/**
	 * Static, so one interstitial outlives this screen and is shared by later instances; a loaded
	 * one is reused rather than reloaded. Built on the application context, so it keeps no screen.
	 */
	private static InterstitialAd interstitialAd; 
	/**
	 * Created only when the "ads" preference is on, so it stays null otherwise; onDestroy checks
	 * for that.
	 */
	private NativeExpressAdView nativeAd;
	/**
	 * Made visible while the native ad request is pending and hidden again when the listener
	 * reports success or failure.
	 */
	private ProgressBar progressLoader;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.boost_memory_ok);
		rootLayout = (RelativeLayout)findViewById(R.id.layout01);
		
		fadeOutAnim = AnimationUtils.loadAnimation(this, R.anim.fade_out_2);	
					
		fadeInAnim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
				
		slideInDownAnim = AnimationUtils.loadAnimation(this, R.anim.slide_in_down);
				
		// Any exception while preparing the interstitial is dropped so the rest of the screen
		// still builds.
		try {
			//ads
			if(AppUtils.getBooleanPref(this, "ads", true)) {				
				// Interstitials are loaded and shown only while OptimizerState.interstitialsShown is
				// below 1; each show raises it, and nothing lowers it, so at most one is shown while
				// the process lives.
				if(OptimizerState.interstitialsShown < 1) {
					// An interstitial that exists but has not finished loading is replaced by a
					// fresh one with a new request, rather than waited on.
					if(interstitialAd==null || (interstitialAd!=null && !interstitialAd.isLoaded())) {
						// Create an ad.
					    interstitialAd = new InterstitialAd(getApplicationContext());
					    interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
					    interstitialAd.loadAd(AppUtils.buildAdRequest());
					}
			    } 
			}	
		} catch (Exception e) {}
		
		try {
			ScrollView scroll = (ScrollView)findViewById(R.id.layout5);
			scroll.setVerticalScrollBarEnabled(false);
			scroll.setHorizontalScrollBarEnabled(false);
			progressLoader = (ProgressBar)findViewById(R.id.progress_loader);
			
			final LinearLayout layout3 = (LinearLayout)findViewById(R.id.layout3);	
			final LinearLayout layout7 = (LinearLayout)findViewById(R.id.layout7);
			
			// Without extras, operationType stays 0 and isBoosted stays false, which lands in the
			// final branch below and shows the memory-boost texts.
			if(this.getIntent().getExtras() != null) {
				operationType = this.getIntent().getExtras().getInt("ops", 0);
				isBoosted = this.getIntent().getExtras().getBoolean("boosted", false);
			}
			
			try {
				//ads
				if(AppUtils.getBooleanPref(this, "ads", true)) {
					DisplayMetrics localDisplayMetrics = new DisplayMetrics(); 
					getWindowManager().getDefaultDisplay().getMetrics(localDisplayMetrics);  
					float d = getResources().getDisplayMetrics().density;
					int pix;

					// Pixel width divided by density gives the width in dp; for example, 1080 px
					// at density 3.0 gives 360 dp, so the ad is requested at 350 x 300 dp.
					pix = localDisplayMetrics.widthPixels;

					int dpWidth = (int) (pix / d);

					RelativeLayout layoutNativeAdd = (RelativeLayout)findViewById(R.id.place_for_nativead_boost_memory);
					layoutNativeAdd.setVisibility(View.VISIBLE);
						
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
			                RelativeLayout.LayoutParams.MATCH_PARENT,
			                RelativeLayout.LayoutParams.MATCH_PARENT);
					
					nativeAd = new NativeExpressAdView(this);
					nativeAd.setAdSize(new com.google.android.gms.ads.AdSize(dpWidth - 10, 300)); 
					nativeAd.setAdUnitId("YOUR_NATIVE_AD_UNIT_ID");
					
					if(progressLoader != null) progressLoader.setVisibility(View.VISIBLE);
					
					// On success only the spinner is hidden; on failure the empty ad view is
					// hidden as well, so the placeholder shows no blank box.
					nativeAd.setAdListener(new AdListener() {
						@Override
						public void onAdLoaded() {
							super.onAdLoaded();
							try {
								if(progressLoader != null) progressLoader.setVisibility(View.GONE);
							} catch (Exception e) {}
						}
						
						@Override
	            	      public void onAdFailedToLoad(int arg0) {
		      	      		super.onAdFailedToLoad(arg0);
		      	      		try {
		      	      			if(nativeAd != null) nativeAd.setVisibility(View.GONE);
		      	  	      	} catch (Exception e) {}
		      	  	      	try {
		      	  	      		if(progressLoader != null) progressLoader.setVisibility(View.GONE);	      	  	      		
		      	  	      	} catch (Exception e) {}
		      	  	    }
						
					});
					
					// The ad fills its placeholder through MATCH_PARENT parameters, and the
					// request starts only after the listener is attached.
					layoutNativeAdd.addView(nativeAd, params);
					nativeAd.loadAd(AppUtils.buildAdRequest());					
				}
			} catch (Exception e) {
				try {
					if(nativeAd != null) 
						nativeAd.setVisibility(RelativeLayout.GONE);	
				}
				catch(Exception ex) {}
			}
			
			try {	
				final RelativeLayout rlayout2 = (RelativeLayout)findViewById(R.id.rlayout2);
				final RelativeLayout rlayout22 = (RelativeLayout)findViewById(R.id.rlayout22);
				
				if(operationType == 1) {
					layout3.setVisibility(View.VISIBLE);
					layout3.setAnimation(fadeInAnim);		
														
					TextView title = (TextView)findViewById(R.id.titletext);
					title.setText(R.string.memory_bost);				
				
					// The boosted case reuses the shared rlayout2 panel; otherwise rlayout22 shows
					// the rounded amount held in OptimizerState.releasedMemoryMb.
					if(isBoosted) {
						releasedText = (TextView)findViewById(R.id.textView4);
						releasedText.setText("RAM " + getString(R.string.released));	
						
						rlayout2.setVisibility(View.VISIBLE);
						rlayout2.setAnimation(slideInDownAnim);					
					
						ImageView mImageView = (ImageView)findViewById(R.id.imageView1);		
						AnimationBuilder.create().target(mImageView).duration(800).repeat(1).start();					
					} else {
						rlayout2.setVisibility(View.GONE);
						rlayout22.setVisibility(View.VISIBLE);
						rlayout22.setAnimation(slideInDownAnim);					
					
						ImageView mImageView = (ImageView)findViewById(R.id.imageView11);					
						TextView text = (TextView)findViewById(R.id.textView41);
						// Rounded, e.g. 123.6 MB shows as "124 MB".
						text.setText(Math.round(OptimizerState.releasedMemoryMb) + " MB");
										
						TextView text2 = (TextView)findViewById(R.id.textView51);
						text2.setText(R.string.released);
										
						AnimationBuilder.create().target(mImageView).duration(800).repeat(1).start();
					}
													
					layout7.setVisibility(View.VISIBLE); 				
					Animation slideInUp = AnimationUtils.loadAnimation(this, R.anim.slide_in_up);
					layout7.setAnimation(slideInUp);	
				} else if(operationType == 3 || operationType == 4) {
					Handler hand = new Handler();
					hand.postDelayed(new Runnable() {
						@Override
						public void run() {				
							layout3.setVisibility(View.VISIBLE);
							layout3.setAnimation(fadeInAnim);
							
							rlayout2.setVisibility(View.GONE);
							rlayout22.setVisibility(View.VISIBLE);
							rlayout22.setAnimation(slideInDownAnim);
							
							layout7.setVisibility(View.VISIBLE); 				
							Animation slideInUp = AnimationUtils.loadAnimation(OKBoostedActivity.this, R.anim.slide_in_up);
							layout7.setAnimation(slideInUp);										
										
							TextView title = (TextView)findViewById(R.id.titletext);
							title.setText(R.string.clean_junk_files);						
							
							ImageView mImageView = (ImageView)findViewById(R.id.imageView11);					
							TextView text = (TextView)findViewById(R.id.textView41);
							// Multiplying by 1024L turns kilobytes into bytes in long arithmetic;
							// for example, 2048 KB becomes 2097152 bytes before formatting.
							text.setText(AppUtils.formatBytes(OptimizeActivity.selectedTotalKb * 1024L));
							
							TextView text2 = (TextView)findViewById(R.id.textView51);
							text2.setText(R.string.released);
											
							AnimationBuilder.create().target(mImageView).duration(800).repeat(1).start();
						}
					}, 3200);					
				} else if(operationType != 3 && operationType != 4) {
					releasedText = (TextView)findViewById(R.id.textView4);
					layout3.setVisibility(View.VISIBLE);
					layout3.setAnimation(fadeInAnim);						
					
					if(operationType == 2) {
						TextView title = (TextView)findViewById(R.id.titletext);
						title.setText(R.string.hibernate);	
						releasedText.setText(R.string.battery_life_extended);
					} else {
						TextView title = (TextView)findViewById(R.id.titletext);
						title.setText(R.string.memory_bost);	
						releasedText.setText("RAM " + getString(R.string.released));
					}
								
					rlayout2.setVisibility(View.VISIBLE);
					rlayout2.setAnimation(slideInDownAnim);					
									
					ImageView mImageView = (ImageView)findViewById(R.id.imageView1);		
					AnimationBuilder.create().target(mImageView).duration(800).repeat(1).start();
				
					layout7.setVisibility(View.VISIBLE); 				
					Animation slideInUp = AnimationUtils.loadAnimation(this, R.anim.slide_in_up);
					layout7.setAnimation(slideInUp);	
				}
					
				// Opens the cool-down screen on top of this one without finishing it, so Back
				// returns here.
				RelativeLayout laySpeedUp = (RelativeLayout)findViewById(R.id.rlayout3);					
				laySpeedUp.setOnClickListener(new View.OnClickListener() {			
					@Override
					public void onClick(View v) {
						startActivity(new Intent(OKBoostedActivity.this, CpuCoolDownActivity.class));
						overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);											
					}
				});
							
				// The share text depends on operationType; only junk cleaning can include a size.
				RelativeLayout layShare = (RelativeLayout)findViewById(R.id.rlayout31);					
				layShare.setOnClickListener(new View.OnClickListener() {			
					@SuppressLint({ "StringFormatMatches", "StringFormatInvalid" })
					@Override
					public void onClick(View v) {
						String text = getString(R.string.delete_junk_free_space);
								
						if(operationType == 1) {
							AppUtils.shareToSocial(OKBoostedActivity.this, text);																
						} else if(operationType == 3 || operationType == 4) {
							// Only totals above 256000 KB get the size-specific message; for
							// example, 300000 KB is formatted from 307200000 bytes, while 256000
							// KB or less falls back to the generic text.
							if(OptimizeActivity.selectedTotalKb > 256000L) {
								String size = AppUtils.formatBytes(OptimizeActivity.selectedTotalKb * 1024L);
											
								AppUtils.shareToSocial(
										OKBoostedActivity.this, 
										getString(R.string.cleared_junk_files, size));																
							} else
								AppUtils.shareToSocial(OKBoostedActivity.this, text);
						} else if(operationType != 3 && operationType != 4)
							AppUtils.shareToSocial(OKBoostedActivity.this, text);																
					}
				});								
			} catch (Exception e) {}			
		} catch (Exception e) {
			// A failure outside the inner try blocks ends onCreate here, leaving whatever views
			// were already set up.
			return;
		}				
	}	

	/**
	 * Offers the interstitial under the same preference and count gate used in onCreate, and only
	 * if it has finished loading; show() does not block, so the screen finishes straight after.
	 */
	public void goBack(View v) {
		try {			
			//ads
			if(AppUtils.getBooleanPref(this, "ads", true)) {				
				if(OptimizerState.interstitialsShown < 1) {
					if(interstitialAd!=null && interstitialAd.isLoaded()) {
						interstitialAd.show();
						OptimizerState.interstitialsShown++;
					}
			    } 
			}				
		} catch (Exception e) {
		}
		
		finish();
		overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.slide_out_left);
	}
		
	/**
	 * Hands the store listing link and the app name to AppUtils.shareApp, which builds the share.
	 */
	public void shareApp(View v) {		
		String playStoreURL = "https://play.google.com/store/apps/details?id=com.valvorio.mobileoptimizerlite";		
		AppUtils.shareApp(this, playStoreURL, getString(R.string.app_name));
	}
	
	/**
	 * Applies the same interstitial gate as goBack before the default back handling closes the
	 * screen.
	 */
	@Override
	public void onBackPressed() {
		try {			
			//ads
			if(AppUtils.getBooleanPref(this, "ads", true)) {				
				if(OptimizerState.interstitialsShown < 1) {
					if(interstitialAd!=null && interstitialAd.isLoaded()) {
						interstitialAd.show();
						OptimizerState.interstitialsShown++;
					}
			    } 
			}				
		} catch (Exception e) {}
				
		super.onBackPressed();
		overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.slide_out_left);
	}
	
	// The native ad goes with the screen.
	@Override
	protected void onDestroy() {
		// nativeAd is null when ads are off or its creation failed before assignment, so the null
		// check is needed.
		if(nativeAd != null) nativeAd.destroy();
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Checks the orientation of the screen
	    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
	    }
	}
}
