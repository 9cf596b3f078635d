/*
 * Returns the shared DefaultStreamReader on every call, whatever size is passed.
 */
package com.talletia.zdm.util.stream;

public class StreamReaderFactory {

    public static StreamReader getReader(int size){
        return DefaultStreamReader.getInstance();
    }
}
