/*
 * Saves and loads POD master records, and resolves the active masters that apply to a line-haul
 * trip. For a trip it looks up the client by the trip's client code, then asks the repository for
 * that client's active masters of journey type TRIP. Callers treat an empty result as no documents
 * to track.
 */
package com.dortavik.prime.tracking.vehicle.common.service.impl;

import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Client;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.LineHaulTrip;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.PodMaster;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.PodMasterRepository;
import com.dortavik.prime.tracking.vehicle.common.service.ClientService;
import com.dortavik.prime.tracking.vehicle.common.service.PodMasterService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PodMasterServiceImpl implements PodMasterService{

  private static final Logger log = LoggerFactory.getLogger(PodMasterServiceImpl.class);

  @Autowired
  private PodMasterRepository podMasterRepository;

  @Autowired
  private ClientService clientService;

  @Override
  public PodMaster save(PodMaster podMaster) {
    return podMasterRepository.save(podMaster);
  }

  @Override
  public List<PodMaster> save(List<PodMaster> podMasterList) {
    return podMasterRepository.saveAll(podMasterList);
  }

  @Override
  public PodMaster getPodMaster(Long id) {
    return podMasterRepository.findById(id).orElse(null);
  }



  @Override
  public List<PodMaster> getPodMasters(LineHaulTrip lineHaulTrip) {
    // The client record supplies the id that masters are keyed by, because the trip itself only
    // carries the client code.
    Client client = clientService.findByClientCode(lineHaulTrip.getClientCode());
    // The journey type is fixed to TRIP, so masters for other journey types never apply to a
    // line-haul trip here.
    List<PodMaster> podMasters = findByJourneyTypeAndClientIdAndIsActiveTrue(
        JourneyType.TRIP, client.getId().longValue());
    return podMasters;
  }

  private List<PodMaster> findByJourneyTypeAndClientIdAndIsActiveTrue(JourneyType journeyType,
      Long clientId) {
    return podMasterRepository.findByJourneyTypeAndClientIdAndIsActiveIsTrue
        (journeyType, clientId);
  }

}
