package com.dortavik.prime.tracking.pilot.common.enums.vehicle;

/**
 * Different type of PODs
 */
public enum PODType {

    /**
     * Only two kinds, so any document other than LR is GENERAL_DOCUMENT.
     */
    LR, GENERAL_DOCUMENT

}
