/*
 * Reads account settings from the store returned by ConfigStore.getInstance and logs each value.
 * When a key is missing, it falls back to a fixed default path. Only the accounts list default is
 * also written back to the store, so later reads find it saved.
 */
package com.talletia.zdm.account.provider;

import android.content.Context;

import com.talletia.zdm.fota.update.store.ConfigStore;
import com.talletia.zdm.util.LogUtil;
import com.talletia.zdm.util.cache.AppInfo;

public class AccountSettings implements AppInfo {
    private ConfigStore accountManager = null;

    AccountSettings (Context context) {
        accountManager = ConfigStore.getInstance(context);
    }

    @Override
    public String getAppId() {
        String ret = accountManager.getString("account_root", "./DMAcc");
        LogUtil.logDebug("DMACC get account root:-->"+ret);
        return ret;
    }

    @Override
    public String getVersion() {
        String ret = accountManager.getString("current_account", "./DMAcc/ExampleCo");
        LogUtil.logDebug("DMACC get current account:-->"+ret);
        return ret;
    }

    @Override
    public String getToken() {
        // A null default is used here so a missing key can be told apart from a stored value, and
        // the default list, ending in a semicolon, saved on first read.
        String ret = accountManager.getString("accounts_list", null);
        LogUtil.logDebug("DMACC get accounts list:-->"+ret);
        if (ret == null) {
            ret = "./DMAcc/ExampleCo;";
            LogUtil.logDebug("accounts list is null,write default account to list and save:" + ret);
            accountManager.setString("accounts_list", "./DMAcc/ExampleCo;");
            LogUtil.logDebug("getAccountsListAfterSave = " + accountManager.getString("accounts_list", null));
        }
        return ret;
    }
}
