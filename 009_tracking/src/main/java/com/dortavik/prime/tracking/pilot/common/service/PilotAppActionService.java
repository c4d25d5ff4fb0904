/*
 * Declares no methods, so implementations are tied to it only by type.
 */
package com.dortavik.prime.tracking.pilot.common.service;

public interface PilotAppActionService {
}
