/*
 * Supplies the update checker with request arguments and receives its outcome. The constructor
 * packs the IMSI, IMEI and test flag into one JSON object that getArgs hands back. onResult
 * publishes only the result code to the application-wide update flag that other code observes.
 * onError just logs.
 */
package com.talletia.livebudsapp.upgrade;

import com.talletia.livebudsapp.LivebudsApplication;
import com.talletia.livebudsapp.Utils.Logs;
import com.talletia.mifavor.upgrade.CheckResult;
import com.talletia.mifavor.upgrade.UpdateUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateController extends UpdateUtils.UpdateCallbackController {
    private static final String TAG = "UpdateController";

    /**
     * Built once in the constructor and returned by getArgs as the same reference, so edits made
     * through that reference show up in later calls.
     */
    private JSONObject args;

    public UpdateController(String imsi, String imei, boolean forTest) {

        args = new JSONObject();

        // If a put throws, the trace is printed and args keeps only the keys added before the
        // failure.
        try {
            args.put("IMSI", imsi);
            args.put("IMEI", imei);
            args.put("FOR_TEST", forTest);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public JSONObject getArgs() {
        return args;
    }

    @Override
    public void onResult(CheckResult result) {
        Logs.d(TAG, "onResult() --- > checkResult = " + result);
        // A null result posts nothing, so observers of the update flag keep their previous value.
        if (result == null) {
            return;
        }

        String name = result.getVersion();
        int resultCode = result.getResultCode();
        int code = result.getVersionCode();
        Logs.d(TAG, "getCheckHasUpdate().postValue(" + resultCode + ")");
        // Only the result code leaves this class; the version name and version code are used only
        // in the log line below.
        LivebudsApplication.sAppContext.getCheckHasUpdate().postValue(resultCode);
        Logs.d(TAG, "onResult:  result: " + resultCode + " version code is " + code + " version name is " + name);
    }

    @Override
    public void onError(String error) {
        Logs.d(TAG, "onError: " + error);
    }

}
