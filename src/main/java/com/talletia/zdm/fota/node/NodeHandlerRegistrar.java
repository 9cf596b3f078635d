/*
 * Binds node paths to the handler classes that serve them by passing each path and the handler's
 * class name to the session manager's setEngineOption. registerHandlers gets the manager through
 * getInstance, so it creates the singleton if none exists yet. The four DevInfo paths share one
 * handler, and the FUMO firmware update path goes to FumoSession.
 */
package com.talletia.zdm.fota.node;

import android.content.Context;

import com.talletia.zdm.f.fumo.FumoSession;
import com.talletia.zdm.fota.session.FotaSessionManager;

public class NodeHandlerRegistrar {

	public static void registerHandlers(Context context) {
		FotaSessionManager controller = FotaSessionManager
				.getInstance(context);

		// Both address paths name the same handler, whose readNode tells them apart by path.
		controller.setEngineOption("/ExampleCo/AppAddr/SrvAddr/Addr",
				DmAddrNodeHandler.class.getName());
		controller.setEngineOption("/ExampleCo/AppAddr/SrvAddr/AddrType",
				DmAddrNodeHandler.class.getName());
		controller.setEngineOption("./DevDetail/SwV",
				DevDetailNodeHandler.class.getName());
		controller.setEngineOption("./DevInfo/DevId",
				DevInfoNodeHandler.class.getName());
		controller.setEngineOption("./DevInfo/Mod",
				DevInfoNodeHandler.class.getName());
		controller.setEngineOption("./DevInfo/Lang",
				DevInfoNodeHandler.class.getName());
		controller.setEngineOption("./DevInfo/Man",
				DevInfoNodeHandler.class.getName());
		controller.setEngineOption("./FUMO/FirmwareUpdate",
				FumoSession.class.getName());
		controller.setEngineOption("./FOTA/Mandatory",
				FotaMandatoryNodeHandler.class.getName());
	}
}
