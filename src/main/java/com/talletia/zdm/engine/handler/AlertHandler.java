package com.talletia.zdm.engine.handler;

import com.talletia.zdm.syncml.model.Alert;
import com.talletia.zdm.syncml.model.AlertCodes;
import com.talletia.zdm.util.log.Logger;

/**
 * Alert inside the server's body: user-interaction alerts (1100-1106) are shown/answered as
 * accepted, any other code is not supported (406).
 */
public class AlertHandler extends AbstractSessionHandler {

    private final Alert alert;

    public AlertHandler(String sessionId, String server, Alert alert) {
        super(server, sessionId, alert);
        this.alert = alert;
    }

    @Override
    public boolean run2() {
        int code = alert.getAlertCode();
        Logger.debug(this, "server alert " + code);
        addStatus(null, AlertCodes.isUserAlertCode(code) ? 200 : 406);
        return statusCode == 200;
    }
}
