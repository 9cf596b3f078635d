package com.talletia.zdm.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.talletia.hosts.FotaPackageHost;
import com.talletia.zdm.download.description.cache.DownloadLogDao;
import com.talletia.zdm.download.task.DownloadListener;
import com.talletia.zdm.download.task.DownloadManager;
import com.talletia.zdm.fota.session.FotaSessionManager;
import com.talletia.zdm.util.StorageUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/** Ranged package download: network loss keeps the block offsets in SQLite, a new run resumes there. */
@RunWith(RobolectricTestRunner.class)
public class PackageDownloadTest {
    private static final int THREADS = 3;
    private FotaPackageHost mHost;
    private Context mContext;

    @Before
    public void setUp() throws IOException {
        mContext = RuntimeEnvironment.getApplication();
        mHost = new FotaPackageHost("v1235", "Fixes", 6000).start();
        FotaSessionManager.getInstance(mContext); // configures the engine the download reads its settings from
        // The phone's free storage where the package goes.
        ShadowStatFs.registerStats(StorageUtils.findSdcardPath(mContext), 100000, 100000, 100000);
    }

    @After
    public void tearDown() {
        mHost.close();
    }

    private DownloadManager newManager(DownloadLogDao dao) {
        return new DownloadManager(dao, mHost.getPackageUrl(), 1, 0, mHost.getPackage().length);
    }

    private static final DownloadListener NO_OP = new DownloadListener() {
        @Override
        public void onStart(long size) {
        }

        @Override
        public void onProgress(long size) {
        }
    };

    @Test
    public void networkLossThenResumeCompletesWithServedBytes() throws Exception {
        DownloadLogDao dao = DownloadLogDao.getInstance(mContext);
        byte[] pkg = mHost.getPackage();
        assertTrue(dao.hasSpace(pkg.length, "<TargetVersion>v1235</TargetVersion>"));

        mHost.setByteBudget(pkg.length / 2);
        long first = newManager(dao).download(NO_OP, THREADS, null);
        // The cut link ends the run short; the session keeps the download paused.
        assertTrue(first > 0 && first < pkg.length);
        Map<Integer, Long> saved = dao.loadPages(mHost.getPackageUrl());
        long savedTotal = 0;
        for (long v : saved.values()) {
            savedTotal += v;
        }
        assertEquals(THREADS, saved.size());
        assertTrue("some progress kept: " + saved, savedTotal > 0 && savedTotal < pkg.length);

        mHost.setByteBudget(-1);
        int before = mHost.getRanges().size();
        long done = newManager(dao).download(NO_OP, THREADS, null);
        assertEquals(pkg.length, done);
        long blockSize = pkg.length / THREADS;
        List<String> resumed = mHost.getRanges().subList(before, mHost.getRanges().size());
        for (Map.Entry<Integer, Long> e : saved.entrySet()) {
            String expected = "bytes=" + ((e.getKey() - 1) * blockSize + e.getValue()) + "-";
            boolean found = false;
            for (String r : resumed) {
                found |= r.startsWith(expected);
            }
            assertTrue("block " + e.getKey() + " resumes at its saved offset " + expected + " in " + resumed,
                    found || e.getValue() == (e.getKey() == THREADS ? pkg.length - (THREADS - 1) * blockSize : blockSize));
        }
        assertArrayEquals(pkg, Files.readAllBytes(new java.io.File(dao.getUpFileUri()).toPath()));
        assertTrue("progress rows removed when complete", dao.loadPages(mHost.getPackageUrl()).isEmpty());
    }
}
