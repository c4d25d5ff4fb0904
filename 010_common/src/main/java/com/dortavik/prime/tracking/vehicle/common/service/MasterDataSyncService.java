/*
 * Declares four void, no-argument syncs of all-node, client warehouse, pitstop and fuel pump
 * master data to PrimeNode.
 */
package com.dortavik.prime.tracking.vehicle.common.service;

public interface MasterDataSyncService {

  void syncAllNodesMasterDataToPrimeNode();

  void syncClientWarehouseMasterDataToPrimeNode();

  void syncPitstopMasterDataToPrimeNode();

  void syncFuelPumpMasterDataToPrimeNode();
}
