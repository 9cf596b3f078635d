/*
 * Converts between characters and XML character references through a shared INSTANCE preloaded
 * with five named entities. escape turns each character into an entity name, a decimal reference
 * or itself. unescape walks the text and decodes named, decimal and hex references. Lookups go
 * through an EntityLookup whose indexed subclass caches names for codes below 256.
 */
package com.talletia.zdm.xml;

import java.util.Hashtable;

public class XmlEntities {

    /**
     * Pairs of entity name and decimal code, registered into INSTANCE by the static block.
     */
    private static final String[][] entities = {
            {"quot", "34"}, // quotation mark
            {"amp", "38"}, // ampersand
            {"lt", "60"}, // less-than sign
            {"gt", "62"}, // greater-than sign
            {"apos", "39"} // single quote
    };

    public static final XmlEntities INSTANCE = new XmlEntities();

    static {
        // Runs after both entities and INSTANCE are initialised, because static initialisers run
        // in textual order.
        INSTANCE.registerEntities(entities);
    }

    /**
     * The indexed table makes escape's per-character name lookups below 256 hit an array.
     */
    EntityLookup table = new IndexedEntityTable();

    public XmlEntities() {
    }

    // Appends the character, or the decoded entity starting at fromIdx; returns the last index consumed.
    private int unescapeAt(String value, StringBuffer builder, char ch, int fromIdx) {
        if (ch == '&') {
            // The search starts after the '&'. If no later ';' exists, the '&' is copied as plain
            // text.
            int endIdx = value.indexOf(';', fromIdx + 1);
            if (endIdx == -1) {
                builder.append(ch);
                return fromIdx;
            }
            String name = value.substring(fromIdx + 1, endIdx);
            appendEntity(builder, name);
            // Returning the ';' index makes the caller's loop resume after the entity; for
            // example, "a&lt;b" consumes indexes 1 to 4 and appends '<'.
            fromIdx = endIdx;
        } else {
            builder.append(ch);
        }
        return fromIdx;
    }

    private void appendEntity(StringBuffer builder, String name) {
        int code;
        // Numeric references "#x41" and "#X41" parse as hex, and "#65" as decimal, all giving 'A'.
        // An empty name ("&;") or a lone "#" throws from charAt, and a malformed number throws
        // NumberFormatException.
        if (name.charAt(0) == '#') {
            char second = name.charAt(1);
            if (second == 'x' || second == 'X') {
                code = Integer.valueOf(name.substring(2), 16);
            } else {
                code = Integer.parseInt(name.substring(1));
            }
        } else {
            code = getEntityCode(name);
        }

        char ch;
        // Unknown named entities are written back unchanged, so "&foo;" stays "&foo;". Numeric
        // codes are cast to char, so values above 0xFFFF keep only their low 16 bits.
        if (code == -1) {
            builder.append('&');
            builder.append(name);
            ch = ';';
        } else {
            ch = (char) code;
        }
        builder.append(ch);
    }

    public int getEntityCode(String name) {
        return table.getCode(name);
    }

    public String getEntityName(int code) {
        return table.getName(code);
    }

    public void registerEntity(String name, int code) {
        table.register(name, code);
    }

    public void registerEntities(String[][] entities) {
        // Re-registering a name or a code replaces the earlier mapping for that key.
        for (int i = 0; i < entities.length; i++) {
            registerEntity(entities[i][0], Integer.parseInt(entities[i][1]));
        }
    }

    /**
     * Characters with no entity name are copied if they are at most 127. Above that they become
     * decimal references, e.g. 'é' (233) gives "&#233;".
     */
    public String escape(String value) {
        // Capacity allows for twice the input length, and StringBuffer grows if the escapes exceed
        // that.
        StringBuffer result = new StringBuffer(value.length() * 2);

        int len = value.length();
        for (int i = 0; i < len; i++) {
            char theChar = value.charAt(i);

            // The char widens to int here, so lookups use the character code; for example, '&'
            // (38) gives "amp".
            String entity = getEntityName(theChar);

            if (entity == null) {
                if (theChar > 127) {
                    result.append("&#");
                    result.append((int) theChar);
                } else {
                    result.append(theChar);
                    // continue skips the closing ';' that is appended after entities and numeric
                    // references.
                    continue;
                }
            } else {
                result.append('&');
                result.append(entity);
            }
            result.append(';');
        }

        return result.toString();
    }


    public String unescape(String value) {
        StringBuffer buffer = new StringBuffer(value.length());

        int len = value.length();
        for (int i = 0; i < len; i++) {
            char ch = value.charAt(i);
            i = unescapeAt(value, buffer, ch, i);
        }

        // Each decoded reference shortens the text and every other character is copied as is.
        // Equal length therefore means the content is identical, and the original string is
        // returned.
        if (buffer.length() == value.length()) {
            return value;
        } else {
            return buffer.toString();
        }
    }

    /**
     * Caches names for codes 0 to 255 on the first lookup below 256. The cache is filled only
     * once, so entities must be registered before that first lookup to appear in it.
     */
    static class IndexedEntityTable extends EntityTable {
        private int cacheSize = 256;

        private String[] cache;

        public IndexedEntityTable() {
        }

        private String[] getCache() {
            if (cache == null) {
                fillCache();
            }
            return cache;
        }

        private void fillCache() {
            cache = new String[cacheSize];
            for (int i = 0, max = cacheSize; i < max; i++) {
                cache[i] = super.getName(i);
            }
        }

        @Override
        public String getName(int code) {
            String[] cc;
            if (code < cacheSize) {
                cc = getCache();
            } else {
                return super.getName(code);
            }

            return cc[code];
        }
    }

    static class EntityTable implements EntityLookup {
        /**
         * Two Hashtables give direct lookups both from name to code and from code to name.
         */
        private Hashtable<String, Integer> codeByName = new Hashtable<String, Integer>();

        private Hashtable<Integer, String> nameByCode = new Hashtable<Integer, String>();

        public EntityTable() {
        }

        @Override
        public int getCode(String name) {
            Object codeObj = codeByName.get(name);
            // -1 marks an unknown name; appendEntity relies on it to copy the reference through
            // unchanged.
            if (codeObj == null) {
                return -1;
            }
            return ((Integer) codeObj).intValue();
        }

        @Override
        public String getName(int code) {
            // Returns null for an unregistered code, which escape treats as having no entity name.
            return nameByCode.get(new Integer(code));
        }

        @Override
        public void register(String name, int code) {
            codeByName.put(name, new Integer(code));
            nameByCode.put(new Integer(code), name);
        }
    }

    interface EntityLookup {
        public String getName(int code);

        public int getCode(String name);

        public void register(String name, int code);
    }
}
