/*
 * Combines node identity with coordinates, so one object supplies both.
 */
package com.dortavik.prime.tracking.pilot.common.interfaces;

public interface IPrimeNodeGeo extends IPrimeNode, ILatLng {}
