/*
 * Which side of an image is meant: FRONT or BACK.
 */
package com.dortavik.prime.tracking.pilot.common.enums.vehicle;

public enum ImageSide {
    FRONT, BACK
}
