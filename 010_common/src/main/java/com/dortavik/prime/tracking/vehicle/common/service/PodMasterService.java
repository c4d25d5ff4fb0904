/*
 * Declares saving PodMaster rows, singly or in bulk, loading one by id and listing those belonging
 * to a linehaul trip.
 */
package com.dortavik.prime.tracking.vehicle.common.service;

import com.dortavik.prime.tracking.vehicle.common.model.mysql.LineHaulTrip;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.PodMaster;

import java.util.List;

public interface PodMasterService {

  PodMaster save(PodMaster podMaster);

  List<PodMaster> save(List<PodMaster> podMasters);

  PodMaster getPodMaster(Long id);

  List<PodMaster> getPodMasters(LineHaulTrip lineHaulTrip);
}
