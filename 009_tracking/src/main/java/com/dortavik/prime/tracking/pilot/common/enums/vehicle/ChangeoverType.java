/*
 * Names the three kinds of changeover: START, END and TRANSIT.
 */
package com.dortavik.prime.tracking.pilot.common.enums.vehicle;

public enum ChangeoverType {
    START, END, TRANSIT
}
