/*
 * Declares a keyed cache with a directory and path, a space check, per-key maps from page numbers
 * to long positions saved singly or in bulk, and deletion by key or of everything.
 */
package com.talletia.zdm.util.cache;

import java.io.File;
import java.util.Map;

public interface CacheStore {

    File getDirectory();

    String getPath();

    boolean hasSpace(long required, String key);

    void savePage(String key, int page, long position);

    void savePages(String key, Map<Integer,Long> pages);

    Map<Integer,Long> loadPages(String key);

    void delete(String key);

    void clear();

}
