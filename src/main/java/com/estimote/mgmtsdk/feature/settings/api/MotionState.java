/*
 * Two-valued motion state: not moving or moving.
 */
package com.estimote.mgmtsdk.feature.settings.api;

public enum MotionState {NOT_MOVING, MOVING}
