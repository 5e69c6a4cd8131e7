// Stand-in for the second ad network's rewarded video listener: the callbacks the app implements.
package com.callarex.ad.listener;

import java.util.HashMap;

public interface IRewardVideoAdListener {
    void onAdSuccess();

    void onAdFailed(String paramString);

    void onAdClick(long paramLong);

    void onVideoPlayStart();

    void onAdPreSuccess();

    void onVideoPlayComplete();

    void onVideoPlayError(String paramString);

    void onVideoPlayClose(long paramLong);

    void onLandingPageOpen();

    void onLandingPageClose();

    void onReward(HashMap<String, String> paramHashMap);
}
