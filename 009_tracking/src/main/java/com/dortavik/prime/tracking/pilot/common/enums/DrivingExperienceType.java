/*
 * Empty enum with no constants, so no name can be parsed into it.
 */
package com.dortavik.prime.tracking.pilot.common.enums;

public enum DrivingExperienceType {
}
