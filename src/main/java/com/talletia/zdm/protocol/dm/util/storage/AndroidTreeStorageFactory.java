/*
 * Keeps DM account settings as string keys in AndroidConfiguration: the account root, the current
 * account and a semicolon-terminated accounts list. Defaults under ./DMAcc are returned when the
 * account root or current account key is absent.
 */
package com.talletia.zdm.protocol.dm.util.storage;

import android.content.Context;

import com.talletia.zdm.protocol.dm.configuration.AndroidConfiguration;
import com.talletia.zdm.util.MyLog;
import com.talletia.zdm.util.storage.TreeStorageFactoryInterface;

public class AndroidTreeStorageFactory implements TreeStorageFactoryInterface {
    private AndroidConfiguration config;

    AndroidTreeStorageFactory(final Context context) {
        this.config = AndroidConfiguration.getInstance(context);
    }
    
    /**
     * Fallbacks returned when the account root or current account key has never been saved.
     */
    public static final String defaultAccountRoot = "./DMAcc";
    public static final String defaultAccount = "./DMAcc/ZTE";

   

    public String getAccountRootFromApp() {
    	String accountRoot = config.loadStringKey("account_root", defaultAccountRoot);
    	MyLog.d("DMACC get account root:-->"+accountRoot);
        return accountRoot;
    }
    
    public void setAccountRootToConfigFile(String accountRootStr){
    	config.saveStringKey("account_root", accountRootStr);
    }

	public String readCurrentAccountFromConfigFile() {

		String accountStr = config.loadStringKey("current_account", defaultAccount);
		MyLog.d("DMACC get current account:-->"+accountStr);
		return accountStr;
	}

	public void writeCurrentAccountFromConfigFile(String currentAccStr) {
		MyLog.d("DMACC to save current account:"+currentAccStr);
		config.saveStringKey("current_account", currentAccStr);
	}

	/**
	 * Unlike the other readers, a missing list is written back as "./DMAcc/ZTE;" so later reads
	 * return the stored value.
	 */
	public  String readAccountsListFromConfigFile() {
		String accountsListStr = config.loadStringKey("accounts_list", null);
		MyLog.d("DMACC get accounts list:-->"+accountsListStr);
		if(accountsListStr == null){
			
			accountsListStr = defaultAccount+";";
			MyLog.d("accounts list is null,write default account to list and save:"+accountsListStr);
			config.saveStringKey("accounts_list", accountsListStr);
			MyLog.d("getAccountsListAfterSave = "+config.loadStringKey("accounts_list", null));
		}
		return accountsListStr;
	}
    
	/**
	 * The whole list string is replaced, so callers must pass every account, each followed by ';'.
	 */
	public void writeAccountsListToConfigFile(String allAccListStr) {
		config.saveStringKey("accounts_list", allAccListStr);
	}

}
