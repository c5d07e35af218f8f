/*
 * Hosts the Lua-driven game in a fullscreen activity, lays a banner ad over the game surface,
 * rotates interstitial ads and forwards lifecycle and activity results to GpgsHelper.
 * createNativeApplicationListener registers extension functions that let the script reach Play
 * Games, the banner, interstitials, social links and sharing. Script calls read their arguments
 * straight away and post the real work to the UI thread, where the views and the helper are used.
 * Interstitials are rate-limited through the static lastTime, which persists across activity
 * instances in the same process.
 */
package com.evsalia.aliensdefense;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.evsalia.wild.FullscreenWildActivity;
import com.evsalia.wild.NativeApplicationListener;
import com.evsalia.wild.lua.LuaApplicationListener;
import com.evsalia.wild.lua.LuaEnvironment;
import com.evsalia.wild.lua.LuaFunction;
import com.evsalia.wild.lua.LuaState;

public class MainActivity extends FullscreenWildActivity {

    /**
     * Starts 122000 ms in the past, so with the 183000 ms gap in timeForAd the first interstitial
     * can appear about 61 seconds after this class loads.
     */
    private static long lastTime = System.currentTimeMillis() - 122000;

    private InterstitialAd interstitial;
    private AdView adView;
    private final String INTERSTITIAL_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    private final String BANNER_ID = "YOUR_BANNER_AD_UNIT_ID";
    private Handler handler;

    private final GpgsHelper gpgsHelper = new GpgsHelper();

    /**
     * Each function returns 0 after posting its work to the UI thread; the script does not wait
     * for the screen to open.
     */
    private final LuaFunction gpgs_showLeaderboards = new LuaFunction() {
        @Override public int call(LuaState L) {
            runOnUiThread(new Runnable() { @Override public void run() {
                gpgsHelper.showLeaderboards(MainActivity.this);
            }});
            return 0;
        }
    };
    private final LuaFunction gpgs_showAchievements = new LuaFunction() {
        @Override public int call(LuaState L) {
            runOnUiThread(new Runnable() { @Override public void run() {
                gpgsHelper.showAchievements(MainActivity.this);
            }});
            return 0;
        }
    };
    private final LuaFunction gpgs_submitScore = new LuaFunction() {
        @Override public int call(LuaState L) {
            // Arguments are read into final locals before posting, because the runnable runs later
            // and must not touch the Lua state then.
            final double score = L.toNumber(1);

            runOnUiThread(new Runnable() { @Override public void run() {
                gpgsHelper.submitScore(MainActivity.this, score);
            }});
            return 0;
        }
    };
    private final LuaFunction gpgs_unlockAchievement = new LuaFunction() {
        @Override public int call(LuaState L) {
            // id is a zero-based index into Ids.ACHIEVEMENTS, looked up when the runnable runs on
            // the UI thread.
            final int id = L.toInteger(1);

            runOnUiThread(new Runnable() { @Override public void run() {
                gpgsHelper.unlockAchievement(MainActivity.this, Ids.ACHIEVEMENTS[id]);
            }});
            return 0;
        }
    };
    private final LuaFunction gpgs_incrementAchievement = new LuaFunction() {
        @Override public int call(LuaState L) {
            final int id = L.toInteger(1);
            final int value = L.toInteger(2);

            runOnUiThread(new Runnable() { @Override public void run() {
                gpgsHelper.incrementAchievement(MainActivity.this, Ids.ACHIEVEMENTS[id], value);
            }});
            return 0;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Created here on the main thread, so runnables posted through it by showAd also run on
        // the main thread.
        handler = new Handler();

        // The banner is built before super.onCreate so adView is already set when
        // onHandleSurfaceView adds it to the layout.
        adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(BANNER_ID);
        // Stays hidden until com.evsalia.showBanner makes it visible.
        adView.setVisibility(View.INVISIBLE);

        super.onCreate(savedInstanceState);

        gpgsHelper.setup(this);
    }

    @SuppressLint({ "InlinedApi", "RtlHardcoded" })
    private int getGravityEnd() {
        // Combined with Gravity.BOTTOM in onHandleSurfaceView, this pins the banner to the
        // bottom-right corner.
        return Gravity.RIGHT;
    }

    @Override
    protected View onHandleSurfaceView(SurfaceView surfaceView) {
        View glview = super.onHandleSurfaceView(surfaceView);
        // The game view fills a FrameLayout and the banner is added after it, so the banner draws
        // on top of the game.
        FrameLayout rootLayout = new FrameLayout(this);
        rootLayout.addView(glview, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, getGravityEnd() | Gravity.BOTTOM);
        rootLayout.addView(adView, lp);

        // The first banner request starts now, but the view is paused at once because it is still
        // invisible; showBanner resumes it.
        adView.loadAd(new AdRequest.Builder().build());
        adView.pause();
        return rootLayout;
    }

    @Override
    protected void onStart() {
        super.onStart();

        gpgsHelper.onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        gpgsHelper.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A hidden banner stays paused across resume; only a visible one resumes.
        if (adView != null && adView.getVisibility() == View.VISIBLE)
            adView.resume();

        // Each resume replaces the interstitial with a freshly loading one.
        preloadAd();
    }

    @Override
    public void onPause() {
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (adView != null)
            adView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper sees the result first so sign-in resolution results reach GameHelper before
        // the base class handles them.
        gpgsHelper.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public NativeApplicationListener createNativeApplicationListener() {
        LuaApplicationListener lal = createMyApplicationListener();
        LuaEnvironment env = lal.getLuaEnvironment();
        env.setExtensionFunction("gpgs.showLeaderboards", gpgs_showLeaderboards);
        env.setExtensionFunction("gpgs.showAchievements", gpgs_showAchievements);
        env.setExtensionFunction("gpgs.submitScore", gpgs_submitScore);
        env.setExtensionFunction("gpgs.unlockAchievement", gpgs_unlockAchievement);
        env.setExtensionFunction("gpgs.incrementAchievement", gpgs_incrementAchievement);
        env.setExtensionFunction("com.evsalia.showBanner", new LuaFunction() { @Override public int call(LuaState L) {
            // The first Lua argument chooses the state: true shows the banner and false hides it.
            final int visibility = L.toBoolean(1) ? View.VISIBLE : View.INVISIBLE;
            runOnUiThread(new Runnable() { @Override public void run() {
                if (adView != null) {
                    // Nothing happens when the banner already has the requested visibility, so
                    // repeated calls do not resume or pause it again.
                    if (adView.getVisibility() != visibility) {
                        try {
                            adView.setVisibility(visibility);
                            if (visibility == View.VISIBLE) {
                                adView.requestLayout();
                                adView.resume();
                            } else {
                                adView.pause();
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                }
            }});
            return 0;
        }});
        env.setExtensionFunction("com.evsalia.showAd", new LuaFunction() { @Override public int call(LuaState L) {
            // The delayed runnable still passes through timeForAd, so a script call shows nothing
            // while the minimum gap has not elapsed.
            handler.postDelayed(new Runnable() { @Override public void run() {
                timeForAd();
            }}, 739);
            return 0;
        }});
        env.setExtensionFunction("com.evsalia.facebook", new LuaFunction() { @Override public int call(LuaState L) {
            runOnUiThread(new Runnable() { @Override public void run() {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://studio-social.example/facebook")));
            }});
            return 0;
        }});
        env.setExtensionFunction("com.evsalia.twitter", new LuaFunction() { @Override public int call(LuaState L) {
            runOnUiThread(new Runnable() { @Override public void run() {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://studio-social.example/twitter")));
            }});
            return 0;
        }});
        env.setExtensionFunction("com.evsalia.share", new LuaFunction() { @Override public int call(LuaState L) {
            runOnUiThread(new Runnable() { @Override public void run() {
                share(MainActivity.this,
                        "Share Aliens vs Bugs",
                        "Aliens need you! http://play.google.com/store/apps/details?id=com.evsalia.rts.strategy.aliens.vs.bugs.colony.tower.defense");
            }});
            return 0;
        }});
        return lal;
    }

    native LuaApplicationListener createMyApplicationListener();

    private void preloadAd() {
        // Each call drops the previous InterstitialAd and starts loading a new one with the shared
        // listener.
        interstitial = new InterstitialAd(MainActivity.this);
        interstitial.setAdUnitId(INTERSTITIAL_ID);
        interstitial.setAdListener(adListener);
        interstitial.loadAd(new AdRequest.Builder().build());
    }

    private final AdListener adListener = new AdListener() {
        @Override
        public void onAdClosed() {
            // Closing an interstitial starts loading the next one.
            preloadAd();
        };
    };

    /**
     * Returns true only when show() was called; after every show a replacement load starts, so the
     * next request has a fresh ad.
     */
    private boolean showInterstitial() {
        InterstitialAd ad = interstitial;
        if (ad != null) {
            if (ad.isLoaded()) {
                ad.show();
                preloadAd();
                return true;
            } else if (!ad.isLoading()) {
                preloadAd();
                ad = interstitial;
                if (ad.isLoaded()) {
                    ad.show();
                    preloadAd();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * lastTime moves only when an ad was actually shown: shown at t, a call at t+100000 is
     * skipped, and one at t+190000 shows an ad if one is loaded; a failed attempt does not restart
     * the wait.
     */
    private void timeForAd() {
        long time = System.currentTimeMillis();
        if (time - lastTime > 183000) {
            if (showInterstitial())
                lastTime = time;
        }
    }

    private static void share(Context context, String title, String message) {
        // Sends plain text through the system chooser, using title as the chooser's heading.
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, message);
        context.startActivity(Intent.createChooser(share, title));
    }
}
