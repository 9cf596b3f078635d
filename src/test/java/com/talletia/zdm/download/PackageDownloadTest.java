package com.talletia.zdm.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Button;

import com.talletia.hosts.DmServerStandIn;
import com.talletia.hosts.FotaPackageHost;
import com.talletia.zdm.download.description.cache.DownloadLogDao;
import com.talletia.zdm.fota.ZdmTestSupport;
import com.talletia.zdm.util.OtaConstants;
import com.talletia.zdm.util.StorageUtil;
import com.talletia.zdm.zdmforapp.MainActivity;
import com.talletia.zdm.zdmforapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

/**
 * Ranged package download from the update screen: pause, and a network loss, keep the file and the
 * block offsets in SQLite and fetch nothing; resuming asks for the rest with Range requests.
 */
@RunWith(RobolectricTestRunner.class)
public class PackageDownloadTest {
    private static final int THREADS = 5; // the zdm setting dl_thread_num
    private Application mApp;
    private FotaPackageHost mHost;
    private DownloadLogDao mDao;
    private Button mButton;

    @Test
    public void pauseAndNetworkLossKeepTheDownloadAndResumeWithRanges() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        ZdmTestSupport.connectBuds(ZdmTestSupport.newBuds());
        DmServerStandIn server = ZdmTestSupport.startDmServer(mApp);
        mHost = ZdmTestSupport.publishPackage(server, 6000);
        mDao = DownloadLogDao.getInstance(mApp);
        byte[] pkg = mHost.getPackage();

        MainActivity activity = ZdmTestSupport.openUpdateScreen(null);
        mButton = activity.findViewById(R.id.progressButton);
        ZdmTestSupport.await(() -> ZdmTestSupport.runStartedServices()
                && activity.getString(R.string.update).equals(mButton.getText().toString()), 1500);
        // The server's link gives out after a third of the package.
        mHost.setByteBudget(pkg.length / 3);
        mButton.performClick();
        ZdmTestSupport.await(() -> ZdmTestSupport.runStartedServices()
                && mButton.getText().toString().startsWith("Downloading"), 1500);

        // Pause: the file and the offsets stay, nothing is fetched while paused.
        mButton.performClick();
        Map<Integer, Long> saved = awaitPaused();
        // Resume: each block goes on from its saved offset (and the link gives out again).
        mHost.setByteBudget(pkg.length / 3);
        resume(saved, () -> mButton.performClick());
        ZdmTestSupport.await(() -> ZdmTestSupport.runStartedServices()
                && mButton.getText().toString().startsWith("Downloading"), 1500);

        // The network is lost (the app's own network callback) and comes back.
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onLost(cm.getActiveNetwork());
        }
        saved = awaitPaused();
        resume(saved, () -> {
            shadowOf(cm).setActiveNetworkInfo(online);
            for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
                callback.onAvailable(cm.getActiveNetwork());
            }
        });

        // Downloaded (status 3, or the install after it): the file holds the served bytes.
        ZdmTestSupport.await(() -> ZdmTestSupport.runStartedServices()
                && StorageUtil.getInt(mApp, OtaConstants.getFotaStatusKey(), 0) >= 3, 1500);
        assertArrayEquals(pkg, Files.readAllBytes(new File(mDao.getUpFileUri()).toPath()));
        // The app goes on to install it (DualEarInstallTest); the session ends after that.
        ZdmTestSupport.stopDmServer(server);
    }

    /** Waits for the paused view; then the kept offsets and file must not change, no request goes out. */
    private Map<Integer, Long> awaitPaused() throws InterruptedException {
        ZdmTestSupport.await(() -> ZdmTestSupport.runStartedServices() && mButton.getText().toString().startsWith("Paused"), 1500);
        Thread.sleep(300);
        // The link works again: a fetch while paused would move the offsets.
        mHost.setByteBudget(-1);
        Map<Integer, Long> saved = mDao.loadPages(mHost.getPackageUrl());
        int requests = mHost.getRanges().size();
        Thread.sleep(1500);
        long kept = saved.values().stream().mapToLong(Long::longValue).sum();
        assertEquals(THREADS, saved.size());
        assertTrue("some progress kept: " + saved, kept > 0 && kept < mHost.getPackage().length);
        assertEquals(saved, mDao.loadPages(mHost.getPackageUrl()));
        assertEquals(requests, mHost.getRanges().size());
        assertEquals(mHost.getPackage().length, new File(mDao.getUpFileUri()).length());
        // The paused view shows the share of the package that is on disk.
        ShadowLooper.idleMainLooper();
        int percent = Integer.parseInt(mButton.getText().toString().replaceAll("\\D", ""));
        assertTrue("percent " + percent, percent >= 1 && percent <= 99);
        return saved;
    }

    /** Resumes; every unfinished block asks for "bytes=<block start + saved offset>-". */
    private void resume(Map<Integer, Long> saved, Runnable resume) {
        int before = mHost.getRanges().size();
        resume.run();
        long blockSize = mHost.getPackage().length / THREADS;
        long lastBlock = mHost.getPackage().length - (THREADS - 1) * blockSize;
        ZdmTestSupport.await(() -> ZdmTestSupport.runStartedServices() && mHost.getRanges().size() > before, 1500);
        for (Map.Entry<Integer, Long> e : saved.entrySet()) {
            String expected = "bytes=" + ((e.getKey() - 1) * blockSize + e.getValue()) + "-";
            boolean done = e.getValue() == (e.getKey() == THREADS ? lastBlock : blockSize);
            ZdmTestSupport.await(() -> done || mHost.getRanges().subList(before, mHost.getRanges().size()).stream()
                    .anyMatch(r -> r.startsWith(expected)), 250);
        }
    }
}
