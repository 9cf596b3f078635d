/*
 * Reads an input stream to its end into a byte array. One instance is created on the first
 * getInstance call and reused after that.
 */
package com.talletia.zdm.util.stream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DefaultStreamReader extends AbstractStreamReader {
    private static StreamReader instance = null;

    private DefaultStreamReader() {

    }

    public static StreamReader getInstance() {
        if (instance == null) {
            instance = new DefaultStreamReader();
        }
        return instance;
    }

    @Override
    public byte[] readBytes(InputStream in, int size) throws IOException {
        // size only sets the starting capacity of the output buffer, with 512 used for zero or
        // negative values. Reading still runs until read returns no bytes, so a 2000-byte stream
        // read with size 100 yields 2000 bytes. The caller keeps the stream and closes it.
        int bufferSize = size <= 0 ? 512 : size;
        ByteArrayOutputStream baos = new ByteArrayOutputStream(bufferSize);
        byte[] bytes = new byte[512];
        int len = 0;
        while ((len = in.read(bytes)) > 0) {
            baos.write(bytes, 0, len);
        }
        return baos.toByteArray();
    }
}
