// Stand-in for the second ad network's rewarded video ad: starts loading at once, and loads when the device has
// a network; a loaded ad stays ready and plays at once. Every callback is posted to the main thread.
package com.callarex.ad;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import com.callarex.ad.listener.IRewardVideoAdListener;

import java.util.HashMap;

/**
 * Nothing is fetched or displayed, unlike a real ad SDK; appId is ignored, and showAd fires start,
 * complete, reward, close and landing-page callbacks back to back, never onAdClick or
 * onVideoPlayError.
 */
public class RewardVideoAd {
    private final String placementId;
    private final String userId;
    private final IRewardVideoAdListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;

    public RewardVideoAd(Activity activity, String appId, String placementId, String userId,
                         IRewardVideoAdListener listener) {
        this.placementId = placementId;
        this.userId = userId;
        this.listener = listener;
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean online = cm.getActiveNetworkInfo() != null;
        handler.post(() -> {
            if (online) {
                listener.onAdPreSuccess();
                ready = true;
                listener.onAdSuccess();
            } else {
                listener.onAdFailed("no network");
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void showAd() {
        if (!ready) {
            return;
        }
        handler.post(() -> {
            long start = System.currentTimeMillis();
            listener.onVideoPlayStart();
            listener.onVideoPlayComplete();
            HashMap<String, String> reward = new HashMap<>();
            reward.put("placementId", placementId);
            reward.put("userId", userId);
            listener.onReward(reward);
            listener.onVideoPlayClose(System.currentTimeMillis() - start);
            listener.onLandingPageOpen();
            listener.onLandingPageClose();
        });
    }
}
