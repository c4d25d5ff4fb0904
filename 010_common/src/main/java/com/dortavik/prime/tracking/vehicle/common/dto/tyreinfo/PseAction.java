/*
 * What may be done with a tyre: scrap, retread or reuse.
 */
package com.dortavik.prime.tracking.vehicle.common.dto.tyreinfo;

public enum PseAction {
    SCRAP,
    RETREAD,
    REUSE
}
