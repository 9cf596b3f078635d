package com.talletia.zdm.fota;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import com.talletia.zdm.application.ZdmUpdateResultUtil;
import com.talletia.zdm.application.service.ZdmServiceCaller;
import com.talletia.zdm.application.service.ZdmServiceHandler;
import com.talletia.zdm.util.OtaConstants;
import com.talletia.zdm.util.StorageUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * REQUEST_DEVICE_BOUND (sent when buds are bound) with a package already offered sets the home badge;
 * when the package was offered for other buds, a new check starts instead.
 */
@RunWith(RobolectricTestRunner.class)
public class BoundCheckTest {
    @Test
    public void deviceBoundWithOfferedPackageSetsBadge() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        ZdmTestSupport.initService();
        StorageUtil.saveInt(app, OtaConstants.getFotaStatusKey(), 1);

        ZdmServiceCaller.getInstance(app).startServiceFor(ZdmServiceHandler.REQUEST_DEVICE_BOUND);
        ZdmTestSupport.runStartedServices(ZdmServiceHandler.REQUEST_DEVICE_BOUND);
        ZdmTestSupport.await(() -> Boolean.TRUE.equals(ZdmUpdateResultUtil.hasNewFotaPackage().getValue()), 250);

        // The package was offered for other buds: their status is reset and a new check starts.
        StorageUtil.saveString(app, OtaConstants.preUpdatingDeviceIdKey, "OTHER");
        Thread.sleep(5000); // one bound request is handled per 5 s
        ZdmServiceCaller.getInstance(app).startServiceFor(ZdmServiceHandler.REQUEST_DEVICE_BOUND);
        ZdmTestSupport.runStartedServices(ZdmServiceHandler.REQUEST_DEVICE_BOUND);
        List<Intent> asked = new ArrayList<>();
        ZdmTestSupport.await(() -> {
            asked.addAll(ZdmTestSupport.takeStartedServices());
            return asked.stream().anyMatch(
                    i -> ZdmServiceHandler.REQUEST_UI_FUMO_SESSION.equals(i.getStringExtra(ZdmServiceHandler.OPERATION)));
        }, 250);
        assertEquals(0, StorageUtil.getInt(app, OtaConstants.getFotaStatusKey(), -1));
    }
}
