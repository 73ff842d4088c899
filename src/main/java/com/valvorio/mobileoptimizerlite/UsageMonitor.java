/*
 * Drives the home screen's memory and storage gauges and its cleaning-result ripple for a host
 * activity. On its first call, startUpdates looks up the views, then after 500 ms and 1000 ms
 * starts worker threads that raise each progress bar one step at a time to the used percentage,
 * posting each step to the main thread, and finally fill in the used/total text with a fade-in. A
 * runnable on the shared handler refreshes the memory figures every five seconds until stopUpdates
 * removes it. updateRippleState reads and clears flags in OptimizerState to show the cleaning
 * result once and restore the normal view on the next call.
 */
package com.valvorio.mobileoptimizerlite;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valvorio.mobileoptimizerlite.addons.RippleBackground;
import com.valvorio.mobileoptimizerlite.animations.AnimationBuilder;

public class UsageMonitor {
    private Activity activity;
    /**
     * Created by initViews; being non-null is what stops startUpdates from running again, and it
     * also carries the memory refresh cycle.
     */
    private Handler handler;
    private ProgressBar memoryProgress;
    private TextView memoryUsageText;
    private ProgressBar storageProgress;
    private TextView storageUsageText;
    /**
     * Written by a worker thread and read by main-thread runnables; never reset, so the bar only
     * animates upward from the last value reached.
     */
    private int memoryProgressCount = 0;
    private Animation storageFadeIn;
    private Animation memoryFadeIn;
    private int storageProgressCount = 0;

    public UsageMonitor(Activity activity){
        this.activity = activity;
    }

    /**
     * Must run on a thread with a Looper, normally the main thread, because the no-argument
     * Handler binds to the current thread.
     */
    protected Handler initViews(){
        handler = new Handler();
        memoryProgress = (ProgressBar) activity.findViewById(R.id.progressBar1);
        memoryUsageText = (TextView) activity.findViewById(R.id.memory_usage_text);
        storageProgress = (ProgressBar) activity.findViewById(R.id.progressBar2);
        storageUsageText = (TextView) activity.findViewById(R.id.storage_usage_text);
        storageFadeIn = AnimationUtils.loadAnimation(activity, R.anim.fade_in_3);
        memoryFadeIn = AnimationUtils.loadAnimation(activity, R.anim.fade_in_4);
        ((TextView) activity.findViewById(R.id.battery_saver_text)).setSelected(true);
        return handler;
    }

    /**
     * Later calls, such as from each onResume, do nothing because handler is already set.
     */
    protected void startUpdates(){
        if(handler == null) {
            initViews();
            try{
                // Both handlers bind to the calling thread, so their runnables run there (the main
                // thread from onResume) while the loops run on background threads.
                final Handler handler1 = new Handler();
                final Handler handler3 = new Handler();
                handler1.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Thread one = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                final long totalMb = AppUtils.getTotalMemoryMb(activity);
                                final long availableMb = AppUtils.getAvailableMemoryMb(activity);
                                // Used percentage: total 4000 MB and available 1000 MB give
                                // 1000/4000*100 = 25, so len = 75 and the bar climbs to 75 in
                                // about 75 × 5 ms = 375 ms.
                                final int len = 100 - Math.round((float) availableMb / (float) totalMb * 100);
                                while(memoryProgressCount < len){
                                    try{Thread.sleep(5);}catch(Exception e){}
                                    finally {
                                        ++memoryProgressCount;
                                        handler3.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Reads the field when it runs, not when posted, so
                                                // a step may show a later count.
                                                memoryProgress.setProgress(memoryProgressCount);
                                            }
                                        });

                                    }
                                }
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // MB values are scaled by 1024*1024 to bytes before
                                        // formatting; with the numbers above the text shows 3000
                                        // MB used over 4000 MB.
                                        memoryUsageText.setText(AppUtils.formatBytesWithPattern(totalMb * 1024 * 1024 - availableMb * 1024 * 1024, "#,##0.##")+"/"+AppUtils.formatBytesWithPattern(totalMb*1024*1024, "#,##0.##"));
                                        memoryUsageText.startAnimation(memoryFadeIn);
                                    }
                                });
                            }
                        });
                        one.start();
                    }
                }, 500);
            }catch(Exception ex){}
            finally {
                // In finally, so the five-second refresh is scheduled even if the animation setup
                // threw.
                handler.postDelayed(memoryRefresher, 5000);
            }
            try{
                final Handler handler2 = new Handler();
                final Handler handler4 = new Handler();
                handler2.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Thread two = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                final long totalBytes = AppUtils.getTotalStorage(activity);
                                final long freeBytes = AppUtils.getFreeStorage(activity);
                                // Same formula on bytes, with 10 ms steps, so a disk 60% full
                                // takes about 600 ms to fill its bar.
                                final int len = 100 - Math.round((float)freeBytes/(float)totalBytes*100);
                                while(storageProgressCount < len){
                                    try{Thread.sleep(10);}catch(Exception e){}finally {
                                        ++storageProgressCount;
                                        handler4.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                storageProgress.setProgress(storageProgressCount);
                                            }
                                        });
                                    }
                                }
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        storageUsageText.setText(AppUtils.formatBytesWithPattern(totalBytes - freeBytes, "#,##0.##")+"/"+AppUtils.formatBytesWithPattern(totalBytes, "#,##0.##"));
                                        storageUsageText.startAnimation(storageFadeIn);
                                    }
                                });
                            }
                        });
                        two.start();
                    }
                }, 1000);
            }catch(Exception ex){}
        }
    }

    protected void stopUpdates(){
        // Removes pending runs of the refresher; throws if initViews has never run, which the
        // caller in MainActivity swallows.
        handler.removeCallbacks(memoryRefresher);
    }

    /**
     * Repeats every 5000 ms, setting the bar straight to the current percentage with no step
     * animation; a failure skips the repost and ends the cycle.
     */
    private Runnable memoryRefresher = new Runnable() {
        public void run() {
            try{
                final long totalMb = AppUtils.getTotalMemoryMb(activity);
                final long availableMb = AppUtils.getAvailableMemoryMb(activity);
                int len = 100 - Math.round((float)availableMb/(float)totalMb*100);
                memoryUsageText.setText(AppUtils.formatBytesWithPattern(totalMb * 1024 * 1024 - availableMb * 1024 *1024, "#,##0.##")+"/"+AppUtils.formatBytesWithPattern(totalMb*1024*1024, "#,##0.##"));
                memoryProgress.setProgress(len);
                handler.postDelayed(this, 5000);
            }catch(Exception ex){

            }
        }
    };

    /**
     * Uses the flags in two stages: when a clean is pending and its result is ready, the result
     * ripple is shown and cleanedState set; the next call sees cleanedState, clears it and swaps
     * back to the normal content. The reset check comes first, so a result shown in one call stays
     * until the following call.
     */
    protected void updateRippleState(){
        try{
            if(OptimizerState.cleanedState){
                OptimizerState.cleanedState = false;
                ((RippleBackground) activity.findViewById(R.id.content2)).setVisibility(View.INVISIBLE);
                ((RippleBackground) activity.findViewById(R.id.content)).setVisibility(View.VISIBLE);
            }

            if(OptimizerState.cleanDonePending){
                if(OptimizerState.cleanResultReady) {
                    OptimizerState.cleanDonePending = false;
                    OptimizerState.cleanResultReady = false;
                    final RippleBackground rippleBackground=(RippleBackground) activity.findViewById(R.id.content2);
                    rippleBackground.setVisibility(View.VISIBLE);
                    // The ripple starts 800 ms after the view is made visible.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            rippleBackground.startRippleAnimation();
                        }
                    }, 800);
                    ImageView imageView=(ImageView) rippleBackground.findViewById(R.id.doneCleaning);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Marks the result as viewed before opening the CPU cooler screen.
                            OptimizerState.cleanDoneShown = true;
                            activity.startActivity(new Intent(activity, CpuCoolDownActivity.class));
                            activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                        }
                    });
                    ((RippleBackground) activity.findViewById(R.id.content)).setVisibility(View.INVISIBLE);
                    // Arms the reset branch above for the next call.
                    OptimizerState.cleanedState = true;
                    AnimationBuilder.create().target(imageView).duration(800).delay(0).start();
                }
            }
        }catch(Exception ex){

        }

    }
}
