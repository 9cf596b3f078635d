package com.talletia.zdm.fota;

import android.app.Application;

import com.talletia.zdm.application.ZdmUpdateResultUtil;
import com.talletia.zdm.application.service.ZdmServiceCaller;
import com.talletia.zdm.application.service.ZdmServiceHandler;
import com.talletia.zdm.util.OtaConstants;
import com.talletia.zdm.util.StorageUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** REQUEST_DEVICE_BOUND (sent when buds are bound) with a package already offered sets the home badge. */
@RunWith(RobolectricTestRunner.class)
public class BoundCheckTest {
    @Test
    public void deviceBoundWithOfferedPackageSetsBadge() {
        Application app = RuntimeEnvironment.getApplication();
        ZdmTestSupport.initService();
        StorageUtil.saveInt(app, OtaConstants.getFotaStatusKey(), 1);

        ZdmServiceCaller.getInstance(app).startServiceFor(ZdmServiceHandler.REQUEST_DEVICE_BOUND);
        ZdmTestSupport.runStartedServices(ZdmServiceHandler.REQUEST_DEVICE_BOUND);
        ZdmTestSupport.await(() -> Boolean.TRUE.equals(ZdmUpdateResultUtil.hasNewFotaPackage().getValue()), 250);
    }
}
