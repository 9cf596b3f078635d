/*
 * Empty base for StreamReader implementations. It adds no members and leaves readBytes abstract.
 */
package com.talletia.zdm.util.stream;

public abstract class AbstractStreamReader implements StreamReader{

}
