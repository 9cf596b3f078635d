/*
 * Declares one operation: read an InputStream into a byte array, with a size argument whose use is
 * left to the implementation.
 */
package com.talletia.zdm.util.stream;

import java.io.IOException;
import java.io.InputStream;

public interface StreamReader {
    public byte[] readBytes(InputStream in, int size) throws IOException;
}
