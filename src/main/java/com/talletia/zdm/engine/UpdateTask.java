/*
 * Declares a class with no fields or methods, so instances carry no state.
 */
package com.talletia.zdm.engine;

public class UpdateTask {
}
