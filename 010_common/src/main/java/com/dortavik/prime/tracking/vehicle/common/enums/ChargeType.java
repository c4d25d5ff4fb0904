/*
 * Two ways a charge is applied: per unit or flat.
 */
package com.dortavik.prime.tracking.vehicle.common.enums;

public enum ChargeType {

    PER_UNIT,FLAT
}
