/*
 * JPA entity for unallocated_trackings_log. It records a vehicle tracking that was not allocated,
 * along with its vehicle number, its ETA at that moment and the reason. The reason comes from the
 * AllocationMissedReasons enum and is stored by constant name.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql;

import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;
import com.dortavik.prime.tracking.pilot.common.enums.AllocationMissedReasons;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Entity
@Table(name = "unallocated_trackings_log")
@Getter
@Setter
@ToString
public class UnallocatedTrackingsLog extends AbstractEntity {

  /**
   * The constructor leaves this null, and the database fills it on insert.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "vehicle_node_tracking_id")
  private Long vehicleNodeTrackingId;

  @Column(name = "vehicle_number")
  private String vehicleNumber;

  @Column(name = "eta_at_action")
  private DateTime etaAtAction;

  @Column(name = "reason")
  @Enumerated(EnumType.STRING)
  private AllocationMissedReasons reason;

  /**
   * Copies the tracking's id into vehicleNodeTrackingId, plus its vehicle number and ETA.
   * currentTracking must not be null, because its getters are called without a check.
   */
  public UnallocatedTrackingsLog(VehicleNodeTrackingDto currentTracking,
                                 AllocationMissedReasons reason) {
    setVehicleNodeTrackingId(currentTracking.getId());
    setVehicleNumber(currentTracking.getVehicleNumber());
    setEtaAtAction(currentTracking.getEta());
    setReason(reason);
  }
}
