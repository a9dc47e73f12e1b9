package com.estimote.coresdk.common.internal.utils;

/**
 * Argument checks used across the SDK; hands on to Guava's checks of the same names.
 */
public final class Preconditions {

    /**
     * Only static helpers, so it is never instantiated.
     */
    private Preconditions() {
    }

    /** Returns {@code reference}, or throws NullPointerException when it is null. */
    public static <T> T checkNotNull(T reference) {
        // Returns the argument unchanged, so a check and an assignment fit in one line.
        return com.google.common.base.Preconditions.checkNotNull(reference);
    }

    /** Returns {@code reference}, or throws NullPointerException with {@code errorMessage}. */
    public static <T> T checkNotNull(T reference, Object errorMessage) {
        // errorMessage goes through String.valueOf only when the check fails, so passing an object
        // builds no string on success.
        return com.google.common.base.Preconditions.checkNotNull(reference, errorMessage);
    }

    /** Throws IllegalArgumentException when {@code expression} is false. */
    public static void checkArgument(boolean expression) {
        com.google.common.base.Preconditions.checkArgument(expression);
    }

    /** Throws IllegalArgumentException with {@code errorMessage} when {@code expression} is false. */
    public static void checkArgument(boolean expression, Object errorMessage) {
        com.google.common.base.Preconditions.checkArgument(expression, errorMessage);
    }
}
