/*
 * Stores POD document tracking rows through the repository and builds the unsaved rows a trip
 * needs, one PENDING row per required document and warehouse. The builder takes the parent
 * tracking id, the client's POD masters, a touching count and a warehouse-type-to-route-node map
 * that the caller fills beforehand. It does no repository work, so the caller must save its
 * result. The other methods pass straight to the repository, and the lookup by id maps an absent
 * row to null.
 */
package com.dortavik.prime.tracking.vehicle.common.service.impl;

import com.dortavik.prime.tracking.pilot.common.enums.vehicle.ClientWarehouseType;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.DocumentStatus;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.ClientRouteNode;
import com.dortavik.prime.tracking.pilot.common.model.mysql.vehicletracking.PodDocumentTracking;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.PodMaster;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.PodDocumentTrackingRepository;
import com.dortavik.prime.tracking.vehicle.common.service.PodDocumentTrackingService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PodDocumentTrackingServiceImpl implements PodDocumentTrackingService {

  private static final Logger log = LoggerFactory.getLogger(PodDocumentTrackingServiceImpl.class);

  @Autowired
  private PodDocumentTrackingRepository podDocumentTrackingRepository;

  @Override
  public PodDocumentTracking save(PodDocumentTracking podDocumentTracking) {
    return podDocumentTrackingRepository.save(podDocumentTracking);
  }

  @Override
  public List<PodDocumentTracking> save(List<PodDocumentTracking> podDocumentTrackingList) {
    // Returns what saveAll returns, one saved entity per input row.
    return podDocumentTrackingRepository.saveAll(podDocumentTrackingList);
  }

  @Override
  public PodDocumentTracking getPodDocumentTracking(Long id) {
    return podDocumentTrackingRepository.findById(id).orElse(null);
  }

  /**
   * This method creates PodDocumentTracking object that contains qty of docs
   * that are needed to be uploaded by driver
   */
  @Override
  public List<PodDocumentTracking> getPodDocumentTrackings(Long podTrackingId,
      List<PodMaster> podMasters, int countOfTouching, Map<ClientWarehouseType, List<ClientRouteNode>> cwhTypeMap) {

    // Rows come out in master order. A TOUCHING master expands into countOfTouching rows, one per
    // touching node in route order, and any other master gives one row. Example: masters [ORIGIN
    // doc, TOUCHING doc] with 3 touching nodes yield 1 + 3 = 4 PENDING rows.
    List<PodDocumentTracking> podDocumentTrackings = new ArrayList<>();
    for (PodMaster podMaster : podMasters) {
      // Checking if podWarehouseType = TOUCHING, then create separate entry for number of touching
      if (podMaster.getClientWarehouseType().equals(ClientWarehouseType.TOUCHING)) {
        // Index i pairs each row with the i-th node of the TOUCHING list, so countOfTouching must
        // not exceed that list's size. A count of zero or below adds no rows for this master.
        for (int i = 0; i < countOfTouching; i++) {
          podDocumentTrackings.add(PodDocumentTracking.builder()
              .podTrackingId(podTrackingId)
              .podDocumentType(podMaster.getClientDocumentType())
              .clientWarehouseType(ClientWarehouseType.TOUCHING)
              .clientWarehouseId(
                  cwhTypeMap.get(ClientWarehouseType.TOUCHING).get(i).getClientWarehouseId())
              .documentStatus(DocumentStatus.PENDING)
              .build());
        }
      } else {
        podDocumentTrackings.add(PodDocumentTracking.builder()
            .podTrackingId(podTrackingId)
            .podDocumentType(podMaster.getClientDocumentType())
            .clientWarehouseType(podMaster.getClientWarehouseType())
            .clientWarehouseId(
                cwhTypeMap.get(podMaster.getClientWarehouseType()).get(0).getClientWarehouseId())  //Taking 0 index as only one element will be present in List
            .documentStatus(DocumentStatus.PENDING)
            .build());
      }
    }
    return podDocumentTrackings;
  }

  @Override
  public List<PodDocumentTracking> getPodDocumentTrackings(Long podTrackingid) {
    // Reads back every row under one tracking id whatever its status; the completeness check after
    // a POD upload relies on this.
    return podDocumentTrackingRepository.findByPodTrackingId(podTrackingid);
  }
}
