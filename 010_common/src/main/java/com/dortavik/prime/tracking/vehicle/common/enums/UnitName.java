/*
 * Names of the packing units a quantity can be counted in.
 */
package com.dortavik.prime.tracking.vehicle.common.enums;

public enum UnitName {

    BOX, CARTON, BUNDLE
}
