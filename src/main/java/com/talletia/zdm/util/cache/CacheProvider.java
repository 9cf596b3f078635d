/*
 * Exposes a single getter that returns the CacheStore to use.
 */
package com.talletia.zdm.util.cache;

public interface CacheProvider {

    CacheStore getStore();
}
