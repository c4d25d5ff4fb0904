/*
 * Decides whether a VehicleNodeTracking update deserves an audit row, given its previous and new
 * state. CommonUtils.getChangedFields compares the two, ignoring bookkeeping and ETA-related
 * fields. A copy of the new state goes to VehicleNodeTrackingAuditMySqlRepository only when a
 * relevant field changed or the record is new.
 */
package com.dortavik.prime.tracking.vehicle.common.service;

import com.dortavik.prime.tracking.vehicle.common.model.VehicleNodeTracking;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.VehicleNodeTrackingAudit;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.VehicleNodeTrackingAuditMySqlRepository;
import com.dortavik.prime.tracking.vehicle.common.util.CommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class CustomAuditLogService {

  private static final Logger log = LoggerFactory.getLogger(CustomAuditLogService.class);

  /**
   * Names skipped in every comparison, so an update that only moves timestamps or the editor is
   * not a change.
   */
  private static List<String> commonSkipFields =
      Arrays.asList("createdTimestamp", "lastUpdatedTimestamp", "createdBy", "lastUpdatedBy",
          "serialVersionUID", "log");

  @Autowired
  private VehicleNodeTrackingAuditMySqlRepository vntAuditRepository;


  @Async
  public void save(VehicleNodeTracking prevVnt, VehicleNodeTracking newVnt) {
    List<String> skipFields = new ArrayList<>();
    skipFields.addAll(Arrays.asList("eta", "etd", "previousVnt", "changeoverType",
        "manual_expected_departure"));
    skipFields.addAll(commonSkipFields);

    boolean auditToBeSaved = false;
    // A record counts as new when there is no previous state or its created and last-updated
    // timestamps are equal, and new records are always audited. Otherwise the created timestamp
    // must be non-null.
    if (null != prevVnt && !newVnt.getCreatedTimestamp()
        .equals(newVnt.getLastUpdatedTimestamp())) {
      List<String> changedFields =
          CommonUtils.getChangedFields(prevVnt, newVnt, VehicleNodeTracking.class, skipFields);
      if (!CollectionUtils.isEmpty(changedFields)) {
        auditToBeSaved = true;
      }
    } else {
      auditToBeSaved = true;
    }
    if (auditToBeSaved) {
      VehicleNodeTrackingAudit vntAudit = new VehicleNodeTrackingAudit();
      // Copies same-named properties, so the audit row is a snapshot of the new state, not of the
      // diff.
      BeanUtils.copyProperties(newVnt, vntAudit);
      vntAuditRepository.save(vntAudit);
    }
  }
}
