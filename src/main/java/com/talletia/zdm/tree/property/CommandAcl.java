/*
 * Keeps a node's supported commands as a bit mask, given directly or parsed from names, and tests
 * commands against it. A null text leaves the mask at 0.
 */
package com.talletia.zdm.tree.property;

/**
 * DDF AccessType: the commands a node supports at all (1 Get, 2 Add, 4 Replace, 8 Delete,
 * 16 Exec, 32 Copy; 63 = all).
 */
public class CommandAcl {

    private int mMask;

    public CommandAcl(int mask) {
        mMask = mask;
    }

    public CommandAcl(String text) {
        if (text == null) {
            return;
        }
        // Splits on "+", "&" or "," and matches each name case-insensitively against AclRecord's
        // names, so "Get+Replace" gives mask 5.
        for (String name : text.replace("&amp;", "+").split("[+&,]")) {
            for (int bit = 1; bit <= 32; bit <<= 1) {
                if (name.trim().equalsIgnoreCase(AclRecord.commandName(bit))) {
                    mMask |= bit;
                }
            }
        }
    }

    public boolean isAllowed(int command) {
        // Every bit of the argument must be set: with mask 5, 1 passes but 3 fails.
        return (mMask & command) == command;
    }

    public int getMask() {
        return mMask;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int bit = 1; bit <= 32; bit <<= 1) {
            if ((mMask & bit) != 0) {
                if (sb.length() > 0) {
                    sb.append('+');
                }
                sb.append(AclRecord.commandName(bit));
            }
        }
        return sb.toString();
    }
}
