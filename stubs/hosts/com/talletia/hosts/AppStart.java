/*
 * The start command: runs the app in its host, Robolectric. The Application and the launcher
 * activity come from the manifest; the buds stand-in is powered on and the analytics, app-update
 * and DM server stand-ins (with the firmware package and its status-report path) are started and
 * named in the app's settings; the activities it opens are followed; the screen's visible texts
 * are printed and a screenshot is saved as target/start-screen.png.
 * Run: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.talletia.hosts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.talletia.dm.manager.FirmwareUpdateManager;
import com.talletia.livebudsapp.Utils.SharedPreferencesManager;
import com.talletia.livebudsapp.statistic.ReyunUtils;
import com.talletia.mifavor.upgrade.UpdateUtils;
import com.talletia.zdm.fota.update.store.ConfigStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private static AnalyticsServerStandIn sAnalytics;
    private static AppUpdateServerStandIn sAppUpdate;
    private static DmServerStandIn sDmServer;

    /** Runs before the Application starts, so that its start-up checks reach the stand-ins. */
    @BeforeClass
    public static void startServers() throws Exception {
        sAnalytics = AnalyticsServerStandIn.start();
        sAppUpdate = new AppUpdateServerStandIn();
        System.setProperty(UpdateUtils.SERVER_PROPERTY, sAppUpdate.checkUrl());
        sDmServer = new DmServerStandIn("ExampleCo", "srvsecret", "device", "devsecret");
        FotaPackageHost firmware = new FotaPackageHost("v1235", "Fixes", 4096).useBaseUrl(sDmServer.url(""));
        sDmServer.addContext("/fota", firmware);
        System.setProperty(FirmwareUpdateManager.SERVER_PROPERTY, sDmServer.url("/fota/report"));
        sDmServer.offerPackage("v1235", firmware.getDdUrl());
    }

    @AfterClass
    public static void stopServers() {
        sAnalytics.close();
        sAppUpdate.stop();
        sDmServer.stop();
    }

    @Test
    public void start() throws Exception {
        SharedPreferencesManager.putString(ReyunUtils.KEY_SERVER_DOMAIN, sAnalytics.getDomain());
        ConfigStore config = ConfigStore.getInstance(RuntimeEnvironment.getApplication());
        config.setString("server_addr", sDmServer.url());
        config.setBoolean("key_server_modified", true);
        BudsStandIn.powerOn().bindToDefaultAdapter();
        Activity screen = launch(RuntimeEnvironment.getApplication());
        List<String> texts = new ArrayList<>();
        if (screen.getTitle() != null) {
            texts.add(screen.getTitle().toString());
        }
        collectTexts(screen.getWindow().getDecorView(), texts);
        System.out.println("Screen: " + screen.getClass().getName());
        for (String text : texts) {
            System.out.println("  " + text);
        }
        saveScreenshot(screen.getWindow().getDecorView(), "target/start-screen.png");
    }

    /** Starts the launcher activity and follows each activity it opens until one stays. */
    public static Activity launch(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = null;
        for (int i = 0; i < 5 && intent != null; i++) {
            activity = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null || !activity.isFinishing()) {
                break;
            }
            intent = next;
        }
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void collectTexts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }

    private static void saveScreenshot(View root, String path) throws Exception {
        int width = 1080;
        int height = 1920;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + path);
    }
}
