/*
 * Hosts an Egret native game runtime and supplies rewarded video ads to it. onCreate checks OpenGL
 * ES support, registers a connectivity receiver, starts session timing, initializes ATSDK with a
 * first ATRewardVideoAd load, chains permission requests, and then configures and starts the
 * engine. The game asks for an ad through the playRV external interface. Requests alternate
 * between ATRewardVideoAd and RewardVideoAd, and the ad callbacks answer through provideAward,
 * with "yes" when an ad closes and without it on failure. The flags canPlay, isATRrequesting,
 * isRVadTurn and isRVadLoaded are shared by playRV and both ad listeners to coordinate one pending
 * request.
 */
package com.calrorio.dongji;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.Toast;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATSDK;
import com.anythink.core.api.AdError;
import com.anythink.rewardvideo.api.ATRewardVideoAd;
import com.anythink.rewardvideo.api.ATRewardVideoListener;
import com.callarex.ad.RewardVideoAd;
import com.callarex.ad.listener.IRewardVideoAdListener;

import java.util.HashMap;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;

public class MainActivity extends Activity {

    private final String TAG = "MainActivity";
    private EgretNativeAndroid nativeAndroid;
    /**
     * Start of the current foreground interval in epoch milliseconds, set in onCreate and again in
     * each onResume.
     */
    private long userStartTime;
    /**
     * Total foreground time in milliseconds, grown only in onPause.
     */
    private long userStayTime;
    ATRewardVideoAd mRewardVideoAd;
    private IntentFilter intentFilter;
    private NetworkChangeReceiver networkChangeReceiver;
    /**
     * Set by playRV for a request on either network, not only ATRewardVideoAd; the ad callbacks
     * grant or refuse the reward only while it is true, then clear it.
     */
    private boolean isATRrequesting = false;
    /**
     * Gate for playRV: cleared when a request starts and set again when the request resolves or in
     * onResume, so calls arriving in between are ignored.
     */
    boolean canPlay = true;
    /**
     * Written by NetworkChangeReceiver and read again when its dialog button is pressed.
     */
    boolean isNetworkConnected = true;
    private Vibrator vibrator = null;
    /**
     * Filled only when READ_PHONE_STATE is granted; stays null otherwise.
     */
    String imei = null;
    /**
     * Set in the RewardVideoAd onAdSuccess and cleared only in its onAdFailed while a request is
     * pending; playRV requires it together with isReady before showing.
     */
    boolean isRVadLoaded = false;
    /**
     * Chooses the network for the next playRV: false serves ATRewardVideoAd and true serves
     * RewardVideoAd. It starts false and flips after every request that passes the canPlay gate.
     */
    boolean isRVadTurn = false;
    /**
     * Created lazily by createRVad on the first RewardVideoAd turn.
     */
    RewardVideoAd mRVad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /*实例化引擎*/
        nativeAndroid = new EgretNativeAndroid(this);
        // Returning here skips everything below, including receiver registration and
        // setContentView, so no game is shown.
        if (!nativeAndroid.checkGlEsVersion()) {
            Toast.makeText(this, "This device does not support OpenGL ES 2.0.", Toast.LENGTH_LONG).show();
            return;
        }
        vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
        intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        networkChangeReceiver = new NetworkChangeReceiver();
        // CONNECTIVITY_ACTION is a sticky broadcast, so the receiver also runs right after
        // registration with the current state.
        registerReceiver(networkChangeReceiver, intentFilter);

        //记录用户上线时长：
        userStayTime = 0;//单位：毫秒。
        userStartTime = System.currentTimeMillis();
        //记录用户上线时长：

        //initTopOn
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Since Android P, WebView cannot share one data directory between processes of an
            // app. Any process whose name differs from the package name gets its own suffix, and
            // this must happen before a WebView is created there.
            String processName = Application.getProcessName();
            if (!getPackageName().equals(processName)) {
                WebView.setDataDirectorySuffix(processName);
            }
        }
        //Sdk初始化，并且打开调试模式，运营时请关闭开关
        ATSDK.init(getApplicationContext(),"","");
        ATSDK.integrationChecking(this.getApplicationContext());
        ATSDK.setNetworkLogDebug(true);

        //创建激励视频广告实例
        mRewardVideoAd = new ATRewardVideoAd(this, "");

        // Readies an ad in advance so the first ATRewardVideoAd turn can show at once if isAdReady
        // is true.
        mRewardVideoAd.load();

        //开启监听
        mRewardVideoAd.setAdListener(new ATRewardVideoListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                System.out.println("");
                //本次请求的是TopOn（轮换后isRVadTurn为true），广告未就绪时在加载完成后播放。
                if(isATRrequesting && isRVadTurn){
                    mRewardVideoAd.show();
                }
            }

            @Override
            public void onRewardedVideoAdFailed(AdError errorCode) {
                // Only a pending request is refused; a failed load with nothing pending is
                // ignored.
                if(isATRrequesting){
                    nativeAndroid.callExternalInterface("provideAward","");
                    System.out.println("");
                    isATRrequesting = false;
                    canPlay = true;
                }
            }

            @Override
            public void onRewardedVideoAdPlayStart(ATAdInfo entity) {
                System.out.println("");
            }

            @Override
            public void onRewardedVideoAdPlayEnd(ATAdInfo entity) {
                System.out.println("");
            }

            @Override
            public void onRewardedVideoAdPlayFailed(AdError errorCode, ATAdInfo entity) {
                System.out.println(""+errorCode.toString()+""+entity.toString());
                // Refuses the reward and reopens playRV so the game is not left waiting.
                if(isATRrequesting){
                    nativeAndroid.callExternalInterface("provideAward","");
                    isATRrequesting = false;
                    canPlay = true;
                }
            }

            @Override
            public void onRewardedVideoAdClosed(ATAdInfo entity) {
                // Reloads first so the next ATRewardVideoAd turn can find an ad ready.
                mRewardVideoAd.load();

                // The reward is granted here on close, not in onReward, so closing the ad is what
                // the game receives as success.
                if(isATRrequesting){
                    nativeAndroid.callExternalInterface("provideAward","yes");
                    System.out.println("播放成功回调（广告关闭了）。");
                    isATRrequesting = false;
                    canPlay = true;
                }
            }

            @Override
            public void onRewardedVideoAdPlayClicked(ATAdInfo entity) {
                System.out.println("");
            }

            @Override
            public void onReward(ATAdInfo entity) {
                System.out.println("下发激励回调。");
            }
        });
        //initTopOn

        this.checkPhoneStatePermission();

        //这里配置一些引擎的参数。
        //----------------------------
        //显示fps
        nativeAndroid.config.showFPS = false;

        //日志显示频率
        nativeAndroid.config.fpsLogTime = 30;

        //禁用本地渲染
        nativeAndroid.config.disableNativeRender = false;

        //每次运行清除缓存
        nativeAndroid.config.clearCache = false;

        //加载等待时间过长提示
        nativeAndroid.config.loadingTimeout = 0;

        //----------------------------
        // 为了实现与Native之间的通信，定义了一套external的协定，
        // 这里我们设计了一对双向调用的函数，分别通过external来完成，其中的细节请查看实现代码
        //----------------------------
        setExternalInterfaces();


        //----------------------------
        //这里进行初始化
        boolean result = nativeAndroid.initialize("https://tool.egret-labs.org/Weiduan/game/index.html");
        // On failure the engine view is never attached and the activity has no content view.
        if (!result) {
            Toast.makeText(this, "Initialize native failed.", Toast.LENGTH_LONG).show();
        }
        else {
            setContentView(nativeAndroid.getRootFrameLayout());
        }

    }

    /**
     * 监听Activity的生命周期
     */

    @Override
    protected void onPause() {
        super.onPause();
        nativeAndroid.pause();

        //记录用户上线时长：

        userStayTime += (System.currentTimeMillis()-userStartTime);

        // Example: resumed at 10000 ms and paused at 25000 ms adds 15000, printed as 15 seconds by
        // integer division.
        System.out.println("用户累计在线时长（暂停时统计）："+userStayTime/1000);
        //记录用户上线时长：

        System.out.println("程序暂停了。");
    }

    @Override
    protected void onResume() {
        super.onResume();
        nativeAndroid.resume();
        // Replaces the value from onCreate too, because onResume always follows onCreate.
        userStartTime = System.currentTimeMillis();

        System.out.println("程序恢复执行。");
        if (mRewardVideoAd != null) {
            mRewardVideoAd.load();
        }
        // Reopens playRV even if isATRrequesting is still true, so a new request is accepted after
        // returning to the foreground.
        canPlay = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The key still reaches super.onKeyDown below, so the default back handling runs after
            // the engine is told to exit.
            nativeAndroid.exitGame();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 示例代码，开发者可以参考这段代码自行扩展
     * 例如和Native双向通讯的协定，Native各种功能的调用
     */
    private void setExternalInterfaces() {
        // 开发者可以参考下面的demo来添加，第一个参数是Egret那边ExternalInterface的名，后面是处理的回调
        // 另外callExternalInterface用于向Egret发送消息
        nativeAndroid.setExternalInterface("sendToNative", new INativePlayer.INativeInterface() {
            // Logs the game's message and sends it back with a prefix.
            public void callback(String message) {
                String result = "Native get message: " + message;
                Log.d(TAG, result);
                nativeAndroid.callExternalInterface("", result);
            }
        });

        //注册交互
        nativeAndroid.setExternalInterface("PlayerRegister", new INativePlayer.INativeInterface() {
            // Only prints the ID the game passes; nothing is stored.
            public void callback(String info) {
                System.out.println("用户登录的ID是："+info);
            }
        });

        //登录交互
        nativeAndroid.setExternalInterface("PlayerLogin", new INativePlayer.INativeInterface() {
            public void callback(String info) {
                System.out.println("用户登录的ID是："+info);
            }
        });

        //播放激励视频，飞马与TopOn轮流播放
        nativeAndroid.setExternalInterface("playRV", new INativePlayer.INativeInterface() {
            public void callback(String info) {
                // Calls arriving while canPlay is false are dropped without any reply to the game.
                if(canPlay){
                    canPlay = false;
                    isATRrequesting = true;
                    if (isRVadTurn){
                        System.out.println("");
                        // The first RewardVideoAd turn only creates the ad; showing is left to its
                        // onAdSuccess callback.
                        if(mRVad ==null){
                            createRVad();
                        }
                        else {
                            // Both the SDK readiness and the flag from onAdSuccess are required;
                            // otherwise the request is refused at once instead of waiting for a
                            // load.
                            if (mRVad.isReady() && isRVadLoaded){
                                mRVad.showAd();
                            }else{
                                System.out.println("飞马播放调用失败，未准备好。");
                                nativeAndroid.callExternalInterface("provideAward","");
                                isATRrequesting = false;
                                canPlay = true;
                            }
                        }
                    }
                    else{
                        System.out.println("本次播放TopOn广告。");

                        if (mRewardVideoAd.isAdReady()) {
                            mRewardVideoAd.show();
                        }
                        else {
                            // The ad is then shown by onRewardedVideoAdLoaded, which relies on
                            // isRVadTurn having been flipped to true below.
                            mRewardVideoAd.load(); //加载激励视频广告。
                        }
                    }
                    // Example: starting from false, accepted calls go ATRewardVideoAd,
                    // RewardVideoAd, ATRewardVideoAd, and so on.
                    isRVadTurn = !isRVadTurn;
                }
            }
        });

        nativeAndroid.setExternalInterface("IOSShock", new INativePlayer.INativeInterface() {
            public void callback(String info) {
                // Vibrates for 500 ms using the service fetched in onCreate.
                vibrator.vibrate(500);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onPause runs before onDestroy, so this total already includes the last foreground
        // interval.
        System.out.println("用户累计在线时长（程序退出时统计）："+userStayTime/1000);
        //注销网络状态广播接收器。
        if (networkChangeReceiver != null) {
            unregisterReceiver(networkChangeReceiver);
        }
    }

    public void createRVad(){
        // Keeps a single RewardVideoAd instance for the activity's lifetime.
        if(mRVad ==null){
            mRVad = new RewardVideoAd(this, "YOUR_APP_ID", "YOUR_PLACEMENT_ID", "", new IRewardVideoAdListener() {
                @Override
                public void onAdSuccess() {
                    isRVadLoaded = true;
                    System.out.println("飞马成功加载。");
                    // Does not check isATRrequesting, so any successful load is shown at once.
                    if (mRVad.isReady()){
                        mRVad.showAd();
                    } else{
                        System.out.println("飞马播放调用失败，未准备好。");
                    }
                }

                @Override
                public void onAdFailed(String paramString) {
                    // Clearing isRVadLoaded makes the next RewardVideoAd turn refuse instead of
                    // showing.
                    if(isATRrequesting){
                        isRVadLoaded = false;
                        nativeAndroid.callExternalInterface("provideAward","");
                        System.out.println("");
                        isATRrequesting = false;
                        canPlay = true;
                    }
                }

                @Override
                public void onAdClick(long paramLong) {
                    System.out.println("");
                }

                @Override
                public void onVideoPlayStart() {
                    System.out.println("飞马开始播放。");
                }

                @Override
                public void onAdPreSuccess() {
                    System.out.println("飞马预加载成功。");
                }

                @Override
                public void onVideoPlayComplete() {
                    //一次播放完成
                    System.out.println("飞马播放完成。");
                }

                @Override
                public void onVideoPlayError(String paramString) {
                    //播放失败

                    System.out.println("");
                    if(isATRrequesting){
                        nativeAndroid.callExternalInterface("provideAward","");
                        isATRrequesting = false;
                        canPlay = true;
                    }
                }

                @Override
                public void onVideoPlayClose(long paramLong) {
                    //播放结束，包括播放完成，中途退出播放。
                    System.out.println("");
                }

                @Override
                public void onLandingPageOpen() {
                    System.out.println("飞马页面打开。");
                }

                @Override
                public void onLandingPageClose() {
                    System.out.println("飞马页面关闭。");

                    // onVideoPlayClose above does not resolve the request; it resolves here when
                    // the landing page closes.
                    if(isATRrequesting){
                        //飞马关闭视为成功，发奖励。
                        nativeAndroid.callExternalInterface("provideAward","yes");
                        isATRrequesting = false;
                        canPlay = true;
                    }
                }

                @Override
                public void onReward(HashMap<String, String> paramHashMap) {
                    System.out.println("");
                }

            });

        }
    }

    public void checkPhoneStatePermission() {
        // If the permission is missing, the flow continues in onRequestPermissionsResult under
        // code 100. Either way onCallPermission runs next, so the storage request never overlaps
        // this one.
        if (ActivityCompat.checkSelfPermission(this,android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            //申请READ_PHONE_STATE权限
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_PHONE_STATE},100);
        }else {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // A null manager leaves imei null.
            if (telephonyManager != null) {
                // 获取IMEI（国际移动设备身份码）
                imei = telephonyManager.getDeviceId();
            }
            onCallPermission();
        }
    }

    public void onCallPermission(){
        //6.0之前不需要动态申请权限
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            // 检查是否有写入存储的权限
            if(checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                // Also false before the permission was ever requested, so the toast appears only
                // after an earlier denial.
                if (shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Explain to the user why we need  permission.
                    // 这个方法是返回一个boolean值，false代表”不再询问“选项被选中
                    Toast.makeText(this,"Please grant the permission this time",Toast.LENGTH_LONG).show();
                }
                //申请权限  写入数据权限
                ActivityCompat.requestPermissions(this,new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},102);

            }else {
                Log.i("","onClick granted");
            }
        }
    }

    //动态申请权限的回调函数
    @SuppressLint("MissingPermission")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,int[] grantResults){
        // Codes match the requests made in checkPhoneStatePermission (100) and onCallPermission
        // (102); an empty grantResults counts as a denial.
        switch (requestCode){
            case 100:
                //读取手机状态权限申请
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    // 创建TelephonyManager对象
                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    // 获取IMEI（国际移动设备身份码）
                    imei = telephonyManager.getDeviceId();
                }else {
                    Toast.makeText(this,"你不给权限我就不好干事了啦",Toast.LENGTH_LONG).show();
                }
                // Runs whether or not phone state was granted, so a denial still leads to the
                // storage request.
                onCallPermission();
                break;
            case 101:
                break;
            case 102:
                //写入数据权限申请
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    //赋予了权限 不作操作
                }
                break;
        }
    }

    class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // Only the presence of an active network is checked, not whether it has finished
            // connecting.
            if (networkInfo != null) {
                isNetworkConnected = true;
            }
            else {
                isNetworkConnected = false;
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle("");
                builder.setMessage("当前网络不可用，无法进入游戏，请检查您的网络连接情况后重试。");
                // Not cancelable, so the button is the only way to dismiss it.
                builder.setCancelable(false);
                builder.setPositiveButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is read at click time, so a reconnection that arrived while the
                        // dialog was open lets the game go on; otherwise the process ends.
                        if (!isNetworkConnected){
                            System.exit(0);
                        }
                        else{
                            Toast.makeText(MainActivity.this, "当前网络可用，游戏得以继续进行，但是目前的网络波动较大可能会影响您的游戏体验。", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                builder.show();
            }
        }
    }
}
