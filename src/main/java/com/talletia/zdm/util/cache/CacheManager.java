/*
 * Exposes a CacheProvider and an AppInfo together through two getters.
 */
package com.talletia.zdm.util.cache;

public interface CacheManager {

    CacheProvider getProvider();

    AppInfo getInfo();
}
