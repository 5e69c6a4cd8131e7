/*
 * Drives MainActivity under Robolectric and checks its effects through shadows and through the log
 * lines written by EgretNativeAndroid. The helpers launch the manifest's launcher activity and run
 * queued main-looper tasks. They also act as the game by calling callFromGame on the activity's
 * private nativeAndroid field. Others count engine log lines with an exact message and switch the
 * active network on or off. Each test starts with a device that reports OpenGL ES 2.0. Without it,
 * the activity only shows a toast, as one test shows.
 */
package com.calrorio.dongji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
    /**
     * This is the default active network, kept so that setOnline(true) can restore it after it has
     * been set to null.
     */
    private final NetworkInfo network = connectivity.getActiveNetworkInfo();

    @Before
    public void withOpenGlEs2() {
        // 0x20000 is Android's reqGlEsVersion encoding of OpenGL ES 2.0, with the major version in
        // the upper 16 bits. It is the lowest value that checkGlEsVersion accepts.
        setGlEs(0x20000);
    }

    private void setGlEs(int version) {
        ConfigurationInfo info = new ConfigurationInfo();
        info.reqGlEsVersion = version;
        // The shadow makes ActivityManager report this configuration, and checkGlEsVersion reads
        // it.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
    }

    /** MainActivity as the host starts it: the manifest's launcher activity. */
    @SuppressWarnings("unchecked")
    private ActivityController<MainActivity> launch() throws Exception {
        // Confirms that the app's own manifest is loaded, so the launch intent resolves to its
        // launcher activity.
        assertEquals("com.calrorio.dongji", app.getPackageName());
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is loaded by the name the manifest declares, so the test runs whatever
        // activity the launcher points to.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return (ActivityController<MainActivity>) Robolectric.buildActivity(type, intent);
    }

    private MainActivity start() throws Exception {
        // setup runs create, start, postCreate, resume and visible; idle then runs the callbacks
        // the ads posted, such as load results.
        MainActivity activity = launch().setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        // The main looper is paused under Robolectric, so posted tasks run only here, all of them
        // at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void game(MainActivity activity, String name, String message) throws Exception {
        // nativeAndroid is private, so reflection reaches the engine instance in order to act as
        // the game.
        Field field = MainActivity.class.getDeclaredField("nativeAndroid");
        field.setAccessible(true);
        ((EgretNativeAndroid) field.get(activity)).callFromGame(name, message);
    }

    private static long engineLogs(String message) {
        // Messages must match exactly, so an empty provideAward answer and one with yes are
        // counted apart.
        return ShadowLog.getLogsForTag(EgretNativeAndroid.TAG).stream().filter(l -> l.msg.equals(message)).count();
    }

    private void setOnline(boolean online) {
        // Offline means there is no active network info, which both ad classes read as a failed
        // load.
        shadowOf(connectivity).setActiveNetworkInfo(online ? network : null);
    }

    @Test
    public void startsTheGame() throws Exception {
        MainActivity activity = start();

        // EgretNativeAndroid logs each initialize together with its url, and exactly one call is
        // expected.
        assertEquals(1, engineLogs("initialize https://tool.egret-labs.org/Weiduan/game/index.html"));
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof FrameLayout);
        assertTrue(activity.mRewardVideoAd.isAdReady());
    }

    @Test
    public void withoutOpenGlEs2OnlyToasts() throws Exception {
        // 0x10000 is ES 1.0. Only create is run, and the assertions show that neither the ad nor
        // the engine gets set up.
        setGlEs(0x10000);
        MainActivity activity = launch().create().get();

        assertEquals("This device does not support OpenGL ES 2.0.", ShadowToast.getTextOfLatestToast());
        assertNull(activity.mRewardVideoAd);
        assertTrue(ShadowLog.getLogsForTag(EgretNativeAndroid.TAG).isEmpty());
    }

    @Test
    public void answersTheGamesMessages() throws Exception {
        MainActivity activity = start();
        // System.out is captured because the login line is checked in printed output rather than
        // in the log. It is restored in finally even if a call throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            game(activity, "sendToNative", "hello");
            idle();
            game(activity, "PlayerLogin", "user-7");
        } finally {
            System.setOut(out);
        }

        assertEquals(1, engineLogs("callExternalInterface : Native get message: hello"));
        assertTrue(printed.toString("UTF-8").contains("用户登录的ID是：user-7"));
    }

    @Test
    public void rewardedVideosTakeTurnsAndIgnoreCallsWhilePlaying() throws Exception {
        MainActivity activity = start();

        // The second call arrives before idle has run the first play's posted callbacks, and it
        // adds no second award.
        game(activity, "playRV", "");
        game(activity, "playRV", "");
        idle();
        assertEquals(1, engineLogs("callExternalInterface provideAward: yes"));
        assertNull(activity.mRVad);

        // Once idle has finished the first play, a new call plays again. mRVad, which was null
        // after the first award, is set after this one.
        game(activity, "playRV", "");
        idle();
        assertEquals(2, engineLogs("callExternalInterface provideAward: yes"));
        assertNotNull(activity.mRVad);
    }

    @Test
    public void rewardedVideoFailsWithoutNetwork() throws Exception {
        // The device is offline before start, so the initial ad loads fail in their posted tasks.
        setOnline(false);
        MainActivity activity = start();

        game(activity, "playRV", "");
        idle();
        // A failed play answers provideAward with an empty message and leaves canPlay true, so the
        // game can ask again.
        assertEquals(1, engineLogs("callExternalInterface provideAward: "));
        assertTrue(activity.canPlay);

        game(activity, "playRV", "");
        idle();
        assertEquals(2, engineLogs("callExternalInterface provideAward: "));
        assertNotNull(activity.mRVad);

        // Back online, the next call yields the first award with yes.
        setOnline(true);
        game(activity, "playRV", "");
        idle();
        assertEquals(1, engineLogs("callExternalInterface provideAward: yes"));

        // The call after that answers empty again, which is the third empty answer overall.
        game(activity, "playRV", "");
        idle();
        assertEquals(3, engineLogs("callExternalInterface provideAward: "));
        assertTrue(activity.canPlay);
    }

    @Test
    public void vibratesOnShock() throws Exception {
        MainActivity activity = start();

        game(activity, "IOSShock", "");
        // 500 ms is the vibration length that the IOSShock message must request.
        assertEquals(500, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void asksForPhoneStateThenStorage() throws Exception {
        MainActivity activity = start();
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);

        // A denial shows a toast and moves on to the request with code 102.
        activity.onRequestPermissionsResult(100, new String[]{permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("你不给权限我就不好干事了啦", ShadowToast.getTextOfLatestToast());
        assertEquals(102, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Granting the permission on the app shadow lets the activity read the device id set on
        // the TelephonyManager shadow.
        shadowOf(app).grantPermissions(permission.READ_PHONE_STATE);
        shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId("imei-1");
        activity.onRequestPermissionsResult(100, new String[]{permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("imei-1", activity.imei);
        assertEquals(permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(102, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void readsTheImeiAtOnceWhenAlreadyGranted() throws Exception {
        // The permission and the device id are set before setup, because with the permission
        // already granted the imei is read during start-up.
        shadowOf(app).grantPermissions(permission.READ_PHONE_STATE);
        ActivityController<MainActivity> controller = launch();
        shadowOf(controller.get().getSystemService(TelephonyManager.class)).setDeviceId("imei-2");
        MainActivity activity = controller.setup().get();

        assertEquals("imei-2", activity.imei);
        assertEquals(102, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void lifecycleReachesTheEngineAndCountsActiveTimeOnly() throws Exception {
        Field stay = MainActivity.class.getDeclaredField("userStayTime");
        stay.setAccessible(true);
        // Two resumed spans of about 100 ms each surround a 300 ms pause. played must be at least
        // 200 and no more than the measured active time, about 200. If the pause were counted,
        // played would be near 500 and the upper bound would fail.
        long start = System.currentTimeMillis();
        ActivityController<MainActivity> controller = launch().setup();
        Thread.sleep(100);
        controller.pause();
        long active = System.currentTimeMillis() - start;
        Thread.sleep(300);
        start = System.currentTimeMillis();
        controller.resume();
        Thread.sleep(100);
        controller.pause();
        active += System.currentTimeMillis() - start;

        long played = stay.getLong(controller.get());
        assertTrue("played " + played + " of " + active, played >= 200 && played <= active);
        // The resume from setup and the explicit resume each reach the engine, and so do both
        // pauses.
        assertEquals(2, engineLogs("pause"));
        assertEquals(2, engineLogs("resume"));
        assertTrue(controller.get().canPlay);

        // The back key reaches the engine as exitGame.
        controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, engineLogs("exitGame"));
    }

    @Test
    public void watchesTheNetwork() throws Exception {
        ActivityController<MainActivity> controller = launch().setup();
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);

        // A CONNECTIVITY_ACTION broadcast while offline makes the activity's receiver show a
        // dialog that can't be cancelled.
        setOnline(false);
        app.sendBroadcast(change);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("当前网络不可用，无法进入游戏，请检查您的网络连接情况后重试。", shadowOf(dialog).getMessage());

        // Back online, a new broadcast followed by a click on the dialog's positive button leads
        // to the network-available toast.
        setOnline(true);
        app.sendBroadcast(change);
        idle();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("当前网络可用，游戏得以继续进行，但是目前的网络波动较大可能会影响您的游戏体验。",
                ShadowToast.getTextOfLatestToast());

        // After destroy, no receiver is left registered for the connectivity action.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(app).getReceiversForIntent(change).isEmpty());
    }
}
