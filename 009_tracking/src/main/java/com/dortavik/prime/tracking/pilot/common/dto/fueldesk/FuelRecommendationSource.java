/*
 * Two values, MANUAL and ALGO, naming where a fuel recommendation came from.
 */
package com.dortavik.prime.tracking.pilot.common.dto.fueldesk;

public enum FuelRecommendationSource {
    MANUAL,ALGO
}
