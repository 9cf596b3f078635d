/*
 * Receives Logger's formatted lines with their level, and one flush call when it is installed
 * through configure.
 */
package com.talletia.zdm.util.log;

public interface LogListener
{
    void write(int lev, String str);

    void flush();
}
