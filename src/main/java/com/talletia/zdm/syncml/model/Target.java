package com.talletia.zdm.syncml.model;

/**
 * &lt;Target&gt;: same shape as a Source.
 */
public class Target extends Source {
    public Target(String locUri) {
        super(locUri);
    }

    public Target(String locUri, String locName) {
        super(locUri, locName);
    }
}
