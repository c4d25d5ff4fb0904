/*
 * POD progress states: no action, not required, incomplete or complete.
 */
package com.dortavik.prime.tracking.pilot.common.enums.vehicle;

public enum PodProgress {

    NO_ACTION, NOT_REQUIRED, INCOMPLETE, COMPLETE

}
