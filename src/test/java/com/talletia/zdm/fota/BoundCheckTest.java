package com.talletia.zdm.fota;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import com.talletia.zdm.application.ZdmUpdateResultUtil;
import com.talletia.zdm.application.service.ZdmServiceHandler;
import com.talletia.zdm.util.OtaConstants;
import com.talletia.zdm.util.StorageUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Binding the buds runs the background check; a package already offered for them sets the home badge. */
@RunWith(RobolectricTestRunner.class)
public class BoundCheckTest {
    static {
        System.setProperty("robolectric.bindRealServices", "true");
    }

    @Test
    public void bindingBudsWithOfferedPackageSetsBadge() {
        Application app = RuntimeEnvironment.getApplication();
        ZdmTestSupport.connectBuds(ZdmTestSupport.newBuds());
        // The sync chain asked for REQUEST_DEVICE_BOUND when the buds were bound; it runs after init.
        List<Intent> queued = ZdmTestSupport.initService();
        Intent bound = null;
        for (Intent intent : queued) {
            if (ZdmServiceHandler.REQUEST_DEVICE_BOUND.equals(intent.getStringExtra(ZdmServiceHandler.OPERATION))) {
                bound = intent;
            }
        }
        assertEquals(ZdmServiceHandler.REQUEST_DEVICE_BOUND, bound.getStringExtra(ZdmServiceHandler.OPERATION));
        StorageUtil.saveInt(app, OtaConstants.getFotaStatusKey(), 1); // a package was offered for these buds

        ZdmTestSupport.runService(bound);
        ZdmTestSupport.await(() -> Boolean.TRUE.equals(ZdmUpdateResultUtil.hasNewFotaPackage().getValue()), 250);
    }
}
