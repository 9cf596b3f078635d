/*
 * Argument checks that throw IllegalArgumentException with either a default or a given message.
 * assertNotNull and assertRequired run the same null test and differ only in their default message
 * text. The class is abstract with only static members, so it is used without an instance.
 */
package com.talletia.zdm.util;

public abstract class Assert {

    public static void assertNotNull(Object argument) {
        assertNotNull(argument, "[Assertion failed] - the object argument must not be null");
    }

    public static void assertNotNull(Object argument, String errorMessage) {
        if (argument == null) {
            throw new IllegalArgumentException(errorMessage);
        }
    }

    public static void assertTrue(boolean argument) {
        assertTrue(argument, "[Assertion failed] - this expression must be true");
    }

    public static void assertTrue(boolean argument, String errorMessage) {
        if (!argument) {
            throw new IllegalArgumentException(errorMessage);
        }
    }

    public static void assertRequired(Object argument) {
        assertRequired(argument, "[Assertion failed] - this argument is required; it must not be null");
    }

    public static void assertRequired(Object argument, String errorMessage) {
        if (argument == null) {
            throw new IllegalArgumentException(errorMessage);
        }
    }
}
