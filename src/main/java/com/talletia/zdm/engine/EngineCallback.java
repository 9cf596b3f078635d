/*
 * Declares an interface with no methods, so implementing it adds no obligations.
 */
package com.talletia.zdm.engine;

public interface EngineCallback {
}
