/*
 * Declares a service interface with no methods of its own.
 */
package com.dortavik.prime.tracking.pilot.common.service.simulation.algo;

public interface ShortageFulfillService {

}
