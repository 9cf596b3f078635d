package com.talletia.zdm.fota;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.talletia.dm.manager.FirmwareUpdateManager;
import com.talletia.hosts.BudsStandIn;
import com.talletia.hosts.DmServerStandIn;
import com.talletia.hosts.FotaPackageHost;
import com.talletia.sports.devices.Data.DeviceInfo;
import com.talletia.sports.watch.Watch;
import com.talletia.sports.watch.WatchManager;
import com.talletia.zdm.application.service.BesOTA;
import com.talletia.zdm.application.service.ZdmService;
import com.talletia.zdm.application.service.ZdmServiceCaller;
import com.talletia.zdm.application.service.ZdmServiceHandler;
import com.talletia.zdm.engine2.DmEngine;
import com.talletia.zdm.fota.update.store.ConfigStore;
import com.talletia.zdm.util.StorageUtils;
import com.talletia.zdm.zdmforapp.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Shared steps of the firmware-update tests: bound buds, the service the app starts, waiting. */
public final class ZdmTestSupport {
    private ZdmTestSupport() {
    }

    /** Buds stand-in on, bound and synced through the app's BLE layer. */
    public static Watch connectBuds(BudsStandIn buds) {
        WatchManager manager = WatchManager.get();
        Watch watch = manager.getCurWatch();
        buds.bondClassic();
        DeviceInfo scanned = new DeviceInfo(buds.scanResult());
        scanned.mMasterAddress = buds.mClassicAddress; // as the scan parses it from the advert
        manager.connectNewWatch(scanned, true, false);
        await(() -> watch.isBound() && watch.getVersionAndOtaAddressLD().getValue() != null, 500);
        return watch;
    }

    /** Buds stand-in at fresh addresses (the app's BLE layer keeps earlier buds in its singletons). */
    public static BudsStandIn newBuds() {
        String suffix = String.format("%02X", new Random().nextInt(200));
        return BudsStandIn.powerOn("C0:FF:EE:50:66:" + suffix, "C0:FF:EE:60:66:" + suffix, BudsStandIn.DEFAULT_NAME)
                .bindToDefaultAdapter();
    }

    /** Robolectric does not run started services: the ZdmService starts the app asked for, in order. */
    static List<Intent> takeStartedServices() {
        List<Intent> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (ZdmService.class.getName().equals(intent.getComponent().getClassName())) {
                started.add(intent);
            }
        }
        return started;
    }

    /** Runs one ZdmService start as Android would. */
    static void runService(Intent intent) {
        Robolectric.buildService(ZdmService.class, intent).create().startCommand(0, 1);
    }

    /** Runs every queued start in order, as the service's handler thread gets them. */
    public static boolean runStartedServices() {
        for (Intent intent : takeStartedServices()) {
            runService(intent);
        }
        return true;
    }

    /** Runs the queued starts with this operation; the others are returned unrun. */
    static List<Intent> runStartedServices(String operation) {
        List<Intent> rest = new ArrayList<>();
        for (Intent intent : takeStartedServices()) {
            if (operation.equals(intent.getStringExtra(ZdmServiceHandler.OPERATION))) {
                runService(intent);
            } else {
                rest.add(intent);
            }
        }
        return rest;
    }

    /** Waits until the app (e.g. the service's handler thread) asks for this start, then runs it. */
    public static void awaitService(String operation) {
        List<Intent> asked = new ArrayList<>();
        await(() -> {
            for (Intent intent : takeStartedServices()) {
                if (operation.equals(intent.getStringExtra(ZdmServiceHandler.OPERATION))) {
                    asked.add(intent);
                }
            }
            return !asked.isEmpty();
        }, 250);
        asked.forEach(ZdmTestSupport::runService);
    }

    /** The app's first step on the update screen: ZdmService initialises the device data. */
    static List<Intent> initService() {
        BesOTA.setBesOtaSearched(false);
        ZdmServiceCaller.getInstance(RuntimeEnvironment.getApplication()).startServiceFor(ZdmServiceHandler.REQUEST_INIT);
        List<Intent> rest = runStartedServices(ZdmServiceHandler.REQUEST_INIT);
        // The service's handler thread runs the init in real time.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return rest;
    }

    /** A DM-server stand-in that the app's zdm settings point at, with room for a package. */
    public static DmServerStandIn startDmServer(Application app) throws IOException {
        return startDmServer(app, "devsecret");
    }

    /** The same, knowing the device by this secret (the app's own is "devsecret"). */
    public static DmServerStandIn startDmServer(Application app, String clientSecret) throws IOException {
        initService();
        DmServerStandIn server = new DmServerStandIn("ExampleCo", "srvsecret", "device", clientSecret);
        ConfigStore config = ConfigStore.getInstance(app);
        config.setString("server_addr", server.url());
        config.setBoolean("key_server_modified", true);
        ShadowStatFs.registerStats(StorageUtils.findSdcardPath(app), 100000, 100000, 100000);
        return server;
    }

    /**
     * The download server (package v1235) on the DM server's port, offered to buds with another
     * version and, through the report setting, the status-report server.
     */
    public static FotaPackageHost publishPackage(DmServerStandIn server, int imageSize) {
        FotaPackageHost host = new FotaPackageHost("v1235", "Fixes", imageSize).useBaseUrl(server.url(""));
        server.addContext("/fota", host);
        System.setProperty(FirmwareUpdateManager.SERVER_PROPERTY, server.url("/fota/report"));
        server.offerPackage("v1235", host.getDdUrl());
        return host;
    }

    /** Opens the update screen; its set-up runs 100 ms after onCreate. */
    public static MainActivity openUpdateScreen(Intent intent) {
        return updateScreen(intent).get();
    }

    /** The same, for a test that takes the screen through its lifecycle. */
    static ActivityController<MainActivity> updateScreen(Intent intent) {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, intent).setup();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        return screen;
    }

    /** Waits until the engine's session waits for the user's answer (e.g. to a package offer). */
    public static void awaitUserQuestion() {
        await(() -> DmEngine.getInstance().isBusy() && Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> "dm-engine".equals(t.getName()) && t.getState() == Thread.State.WAITING), 1500);
    }

    /** Waits until the engine's session is over, then stops the server. */
    public static void stopDmServer(DmServerStandIn server) {
        await(() -> !DmEngine.getInstance().isBusy(), 1500);
        server.stop();
    }

    static void startUiFumo(Application app) {
        ZdmServiceCaller.getInstance(app).startServcieforUiFumoSession();
        runStartedServices(ZdmServiceHandler.REQUEST_UI_FUMO_SESSION);
    }

    /** Waits in rounds of 20 ms; the main looper's clock goes on with them (its delayed posts run). */
    public static void await(BooleanSupplier condition, int rounds) {
        for (int i = 0; i < rounds && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
        assertTrue("condition not reached", condition.getAsBoolean());
    }
}
