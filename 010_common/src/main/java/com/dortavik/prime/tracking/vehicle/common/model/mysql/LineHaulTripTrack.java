/*
 * JPA entity for one row of the line_haul_trip_track table, holding a line-haul trip's estimated
 * milestone timestamps, validation and acknowledgement details, critical departure time with its
 * reason and edit history, and hub, distance and handling times. It extends AbstractEntity and
 * overrides only the session-user hook, answering it from the current UserContext. Every column is
 * exposed through Lombok getters and setters, and @ToString prints all of them.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import com.dortavik.prime.tracking.pilot.common.enums.InputSource;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;
import com.dortavik.prime.tracking.vehicle.common.context.UserContext;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Version;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Entity
@Table(name = "line_haul_trip_track")
@ToString
public class LineHaulTripTrack extends AbstractEntity {

  /**
   * Reads the user from UserContext.current() on every call, so the answer follows whatever
   * context is active on the calling code's thread of work.
   */
  @Override
  public Long getSessionUserId() {
    return UserContext.current().getUserId();
  }

  @Id
  @Getter @Setter
  private Long id;

  @Column(name = "estimated_arrival_timestamp")
  @Getter @Setter
  private DateTime estimatedArrivalTimestamp;

  @Column(name = "estimated_placed_timestamp")
  @Getter @Setter
  private DateTime estimatedPlacedTimestamp;

  @Column(name = "estimated_loading_timestamp")
  @Getter @Setter
  private DateTime estimatedLoadingTimestamp;

  @Column(name = "estimated_closure_timestamp_new")
  @Getter @Setter
  private DateTime estimatedClosureTimestampNew;

  @Column(name = "validation_timestamp")
  @Getter @Setter
  private DateTime validationTimestamp;

  @Column(name = "validated_by")
  @Getter @Setter
  private Long validatedById;

  @Column(name = "placement_hub_id")
  @Getter @Setter
  private Long placementHubId;

  /**
   * Stored as the enum constant's name, so renaming a constant leaves existing rows unreadable as
   * that value.
   */
  @Column(name = "placement_hub_input_source")
  @Enumerated(EnumType.STRING)
  @Getter @Setter
  private InputSource placementHubInputsouce;

  /**
   * Optimistic-lock counter managed by JPA: it is raised on each update, and an update carrying a
   * stale number fails with an OptimisticLockException.
   */
  @Column(nullable = false, name = "record_version_number")
  @Version
  @Getter @Setter
  private Integer recordVersionNumber;

  @Column(name = "critical_departure_timestamp")
  @Getter @Setter
  private DateTime criticalDepartureTimestamp;

  @Column(name = "critical_departure_timestamp_updated_by")
  @Getter @Setter
  private Long criticalDepartureTimestampUpdatedBy;

  @Column(name = "critical_departure_timestamp_update_reason")
  @Getter @Setter
  private String criticalDepartureTimestampReason;

  @Column(name = "critical_departure_timestamp_edit_history")
  @Getter @Setter
  private String criticalDepartureTimestampEditHistory;

  @Column(name = "cdt_has_no_entry_associated")
  @Getter @Setter
  private Boolean cdtHasNoEntryAssociated;

  @Column(name = "hub_after_trip")
  @Getter @Setter
  private Long hubAfterTrip;

  @Column(name = "responsible_hub")
  @Getter @Setter
  private Long responsibleHub;

  /**
   * A Boolean wrapper, so it can be null, and Lombok generates getIsAcknowledged() and
   * setIsAcknowledged().
   */
  @Column(name = "is_acknowledged")
  @Getter @Setter
  private Boolean isAcknowledged;

  /**
   * Primitive boolean, so it is false until set, and Lombok drops the "is" prefix, giving
   * isPilotPodSubmitted() and setPilotPodSubmitted().
   */
  @Column(name = "is_pilot_pod_submitted")
  @Getter @Setter
  private boolean isPilotPodSubmitted;

  @Column(name = "acknowledged_by")
  @Getter @Setter
  private Long acknowledgedBy;

  @Column(name = "acknowledge_time")
  @Getter @Setter
  private DateTime acknowledgeTime;

  @Column(name = "ewbn")
  @Getter @Setter
  private String ewbn;

  @Column(name = "tds_max_arrival_timestamp")
  @Getter @Setter
  private DateTime tdsMaxArrivalTimestamp;

  @Column(name = "commodity_verified")
  @Getter @Setter
  private Boolean commodityVerified;

  @Column(name = "loading_time")
  @Getter @Setter
  private Long loadingTime;

  @Column(name = "unloading_time")
  @Getter @Setter
  private Long unloadingTime;

  @Column(name = "route_distance")
  @Getter @Setter
  private Long routeDistance;

}
