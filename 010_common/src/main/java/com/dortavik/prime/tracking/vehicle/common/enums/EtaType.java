/*
 * Declares a two-valued enum with no fields or behaviour beyond its constants.
 */
package com.dortavik.prime.tracking.vehicle.common.enums;

public enum EtaType {

	OLD_ETA,
	NEW_ETA;
}
