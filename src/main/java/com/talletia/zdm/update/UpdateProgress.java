/*
 * Mutable record of downloaded bytes, package size, notes and target version.
 */
package com.talletia.zdm.update;

public class UpdateProgress {

    public long total;
    public long progress;

    public String packageInfo;
    public String newVersionName;


}
