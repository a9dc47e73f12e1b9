/*
 * Two values describing whether something is moving or not.
 */
package com.estimote.sdk.connection;

public enum MotionState {
    NOT_MOVING, MOVING
}
