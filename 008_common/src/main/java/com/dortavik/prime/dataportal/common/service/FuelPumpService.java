/*
 * Contract for reading, saving, expiring and relocating fuel pumps.
 */
package com.dortavik.prime.dataportal.common.service;

import com.dortavik.prime.dataportal.common.models.FuelPump;

import java.util.List;

public interface FuelPumpService {

  FuelPump getPrimaryFuelPump(String siteCode);

  List<FuelPump> getSecondaryFuelPumps(String siteCode);

  List<FuelPump> getBySiteCode(String siteCode);

  FuelPump save(FuelPump fuelPump);

  List<FuelPump> save(List<FuelPump> fuelPump);

  List<FuelPump> getAllFuelPumps();

  void markFuelPumpExpired();

  FuelPump upsertFuelPumpLatLong(Long fuelPumpId, Double latitude, Double longitude);
}
