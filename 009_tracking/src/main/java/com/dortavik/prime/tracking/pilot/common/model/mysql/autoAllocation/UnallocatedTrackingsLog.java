/*
 * Records, in unallocated_trackings_log, a vehicle node tracking that missed allocation together
 * with its AllocationMissedReasons value. Rows can be built from a VehicleNodeTrackingDto, from a
 * PilotManagementTripDto, from raw values, or through the Lombok builder. In the constructors that
 * take a DTO, the stored etaAtAction is taken from that DTO's getEtd().
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.autoAllocation;

import com.dortavik.prime.tracking.pilot.common.dto.trip.PilotManagementTripDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.enums.AllocationMissedReasons;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import java.beans.ConstructorProperties;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Entity
@Getter
@Setter
@ToString
@NoArgsConstructor
@Table(name = "unallocated_trackings_log")
public class UnallocatedTrackingsLog extends AbstractEntity {

  private static final long serialVersionUID = 1654060144721L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "vehicle_node_tracking_id")
  private Long vehicleNodeTrackingId;

  @Column(name = "vehicle_number")
  private String vehicleNumber;

  @Column(name = "eta_at_action")
  private DateTime etaAtAction;

  /**
   * The reason is saved as the enum constant's name, so renaming a constant breaks reading older
   * rows.
   */
  @Column(name = "reason")
  @Enumerated(EnumType.STRING)
  private AllocationMissedReasons reason;

  /**
   * The builder is generated from this constructor and includes id; leave id null for new rows so
   * the identity column assigns one. ConstructorProperties names the parameters for tools that
   * bind bean properties to constructor arguments.
   */
  @Builder
  @ConstructorProperties({"id", "vehicleNodeTrackingId", "vehicleNumber", "etaAtAction", "reason"})
  public UnallocatedTrackingsLog(Long id, Long vehicleNodeTrackingId, String vehicleNumber, DateTime etaAtAction,
                                 AllocationMissedReasons reason) {
    this.id = id;
    this.vehicleNodeTrackingId = vehicleNodeTrackingId;
    this.vehicleNumber = vehicleNumber;
    this.etaAtAction = etaAtAction;
    this.reason = reason;
  }

  public UnallocatedTrackingsLog(VehicleNodeTrackingDto currentTracking, AllocationMissedReasons reason) {
    setVehicleNodeTrackingId(currentTracking.getId());
    setVehicleNumber(currentTracking.getVehicleNumber());
    setEtaAtAction(currentTracking.getEtd());
    setReason(reason);
  }

  /**
   * Reads the tracking id from getVehicleNodeTrackingId(), whereas the VehicleNodeTrackingDto
   * overload uses that DTO's own getId().
   */
  public UnallocatedTrackingsLog(PilotManagementTripDto tmpDto, AllocationMissedReasons reason) {
    setVehicleNodeTrackingId(tmpDto.getVehicleNodeTrackingId());
    setVehicleNumber(tmpDto.getVehicleNumber());
    setEtaAtAction(tmpDto.getEtd());
    setReason(reason);
  }

  /**
   * This matches the builder constructor without id, which stays null until the database assigns
   * it on insert.
   */
  public UnallocatedTrackingsLog(Long vntId, String vehicleNumber, DateTime eta,
                                 AllocationMissedReasons reason) {
    this.vehicleNodeTrackingId = vntId;
    this.vehicleNumber = vehicleNumber;
    this.etaAtAction = eta;
    this.reason = reason;
  }
}
