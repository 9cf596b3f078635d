/*
 * Parses a DM ACL string into command-name entries, kept in order, each with its server list. It
 * checks a principal against these entries, and toString rebuilds the text in the same order.
 */
package com.talletia.zdm.tree.property;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * DM ACL property, e.g. "Get=*&Replace=srv1+srv2". Commands: 1 Get, 2 Add, 4 Replace, 8 Delete,
 * 16 Exec.
 */
public class AclRecord {

    /**
     * Index i names the command whose bit is 1 << i, so Copy is 32.
     */
    private static final String[] NAMES = {"Get", "Add", "Replace", "Delete", "Exec", "Copy"};

    private final Map<String, String[]> mEntries = new LinkedHashMap<>();

    public AclRecord(String aclText) {
        if (aclText == null) {
            return;
        }
        // Unescapes the XML "&amp;" first, so an escaped ACL splits on "&" like a plain one.
        String text = aclText.replace("&amp;", "&").trim();
        for (String entry : text.split("&")) {
            int eq = entry.indexOf('=');
            // Skips entries with no "=" or an empty name; a repeated name replaces the earlier
            // entry.
            if (eq <= 0) {
                continue;
            }
            mEntries.put(entry.substring(0, eq).trim(), entry.substring(eq + 1).trim().split("\\+"));
        }
    }

    static String commandName(int command) {
        for (int i = 0; i < NAMES.length; i++) {
            if (command == (1 << i)) {
                return NAMES[i];
            }
        }
        return null;
    }

    public boolean isPermitted(String principal, int command) {
        // A bit with no name, such as the combined 3, maps to null and is denied. For
        // "Get=*&Replace=srv1+srv2", principal srv1 with 4 finds Replace and matches srv1.
        String[] servers = mEntries.get(commandName(command));
        if (servers == null) {
            return false;
        }
        for (String server : servers) {
            if ("*".equals(server) || server.equals(principal)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String[]> e : mEntries.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(e.getKey()).append('=').append(String.join("+", e.getValue()));
        }
        return sb.toString();
    }
}
