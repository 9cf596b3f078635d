/*
 * Supplies the account cache store by returning whatever DownloadLogDao.getInstance yields for the
 * Context given at construction.
 */
package com.talletia.zdm.account.provider;

import android.content.Context;

import com.talletia.zdm.download.description.cache.DownloadLogDao;
import com.talletia.zdm.util.cache.CacheProvider;
import com.talletia.zdm.util.cache.CacheStore;

public class DmAccountProvider implements CacheProvider {
    Context context;

    public DmAccountProvider(Context context) {
        this.context = context;
    }

    @Override
    public CacheStore getStore() {
        return DownloadLogDao.getInstance(context);
    }

}
