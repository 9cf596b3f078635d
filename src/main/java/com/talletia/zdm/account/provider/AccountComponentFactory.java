/*
 * Hands out account components built around one Android Context: getProvider wraps it in a new
 * DmAccountProvider and getInfo in a new AccountSettings on every call.
 */
package com.talletia.zdm.account.provider;

import android.content.Context;

import com.talletia.zdm.util.cache.AppInfo;
import com.talletia.zdm.util.cache.CacheManager;
import com.talletia.zdm.util.cache.CacheProvider;

public class AccountComponentFactory implements CacheManager {
    Context context;

    public AccountComponentFactory(Context context) {
        this.context = context;
    }

    @Override
    public CacheProvider getProvider() {
        return new DmAccountProvider(context);
    }

    @Override
    public AppInfo getInfo() {
        return new AccountSettings(context);
    }
}
