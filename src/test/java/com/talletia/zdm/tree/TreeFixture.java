/*
 * Prepares the DmEngine singleton for the tree tests. The seed tree.xml is copied to a temp file,
 * and MapConfig keeps settings in a HashMap and gives the engine that file's path. Settings and a
 * cache manager are handed to the engine before init. The loader is reset before init, so init
 * reads the new copy. Only then is the tree handler opened.
 */
package com.talletia.zdm.tree;

import com.talletia.zdm.config.ConfigStore;
import com.talletia.zdm.core.tree.loader.XmlTreeLoader;
import com.talletia.zdm.engine2.DmEngine;
import com.talletia.zdm.tree.operation.DmTreeHandler;
import com.talletia.zdm.util.cache.AppInfo;
import com.talletia.zdm.util.cache.CacheManager;
import com.talletia.zdm.util.cache.CacheProvider;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

/** Engine set up on a fresh copy of the asset tree seed, with an in-memory settings store. */
public final class TreeFixture {

    /**
     * Settings live only in the public map, so tests can read or change them directly; init always
     * succeeds.
     */
    public static class MapConfig extends ConfigStore {
        public final Map<String, String> values = new HashMap<>();
        private final String treePath;

        public MapConfig(String treePath) {
            this.treePath = treePath;
        }

        @Override
        protected boolean init() {
            return true;
        }

        @Override
        protected String getValue(String key) {
            return values.get(key);
        }

        @Override
        protected void setValue(String key, String value) {
            values.put(key, value);
        }

        @Override
        public String getTreePath() {
            return treePath;
        }
    }

    public static MapConfig setUp() throws Exception {
        // createTempFile has already made the file, so the copy below needs REPLACE_EXISTING or it
        // would fail with FileAlreadyExistsException.
        File tree = File.createTempFile("tree", ".xml");
        tree.deleteOnExit();
        // The relative path resolves against the working directory, so the tests must run from the
        // module root.
        Files.copy(new File("src/main/assets/tree/tree.xml").toPath(), tree.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        MapConfig config = new MapConfig(tree.getPath());
        // Written before setSettings and init, so the engine starts with these retry settings.
        config.setString("retry_times", "0");
        config.setString("retry_millionseconds", "10");
        DmEngine engine = DmEngine.getInstance();
        engine.setSettings(config);
        // No cache provider; AppInfo answers with ./DMAcc paths under the ExampleCo account that
        // the tree tests use as SERVER.
        engine.setState(new CacheManager() {
            @Override
            public CacheProvider getProvider() {
                return null;
            }

            @Override
            public AppInfo getInfo() {
                return new AppInfo() {
                    public String getAppId() { return "./DMAcc"; }
                    public String getVersion() { return "./DMAcc/ExampleCo"; }
                    public String getToken() { return "./DMAcc/ExampleCo;"; }
                };
            }
        });
        // Without this reset the loader could keep the tree loaded by an earlier test instead of
        // reading this copy.
        XmlTreeLoader.getInstance().reset();
        engine.init();
        DmTreeHandler.getInstance().open();
        return config;
    }
}
