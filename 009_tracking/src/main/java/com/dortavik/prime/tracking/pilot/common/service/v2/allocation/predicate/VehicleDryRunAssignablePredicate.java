package com.dortavik.prime.tracking.pilot.common.service.v2.allocation.predicate;

import com.hazelcast.query.Predicate;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.ExtendedTrackingDtoV2;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.VehicleCacheObject;

import java.io.Serializable;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Matches vehicles with at least one tracking at startNodeDto whose ETD is within
 * [etdStartTimestamp, etdEndTimestamp] and which already has its required pilots, i.e. one a dry
 * run pilot can ride on. A vehicle whose tracking data throws is logged and excluded.
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class VehicleDryRunAssignablePredicate implements Predicate<String, VehicleCacheObject>,
    Serializable {

  private static final Logger log = LoggerFactory.getLogger(VehicleDryRunAssignablePredicate.class);
  private static final long serialVersionUID = -5714908568295990858L;

  private DateTime etdStartTimestamp;
  private DateTime etdEndTimestamp;
  private NodeDto startNodeDto;

  @Override
  public boolean apply(Map.Entry<String, VehicleCacheObject> mapEntry) {
    try {
      VehicleCacheObject v = mapEntry.getValue();
      if (null == v.getOrderedTrackingsV2()) {
        return false;
      }
      for (ExtendedTrackingDtoV2 t : v.getOrderedTrackingsV2()) {
        if (!t.getEtd().isBefore(etdStartTimestamp)
            && !t.getEtd().isAfter(etdEndTimestamp)
            && startNodeDto.equals(t.getNodeDto())
            && t.pilotAssigned()) {
          return true;
        }
      }
    } catch (Exception ex) {
      log.error("Predicate", ex);
    }
    return false;
  }
}
