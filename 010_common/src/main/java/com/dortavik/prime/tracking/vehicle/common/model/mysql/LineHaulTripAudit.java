/*
 * Read model for the line_haul_trip_AUD table, which keeps a trip's column values together with a
 * revision number. A trip appears once for each revision, so each row is identified by the pair id
 * and rev, declared through LineHaulAuditEmbeddedKey. Lombok generates getters, setters and a
 * toString over every field. The class has no relationships or behaviour; queries read it row by
 * row.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import com.dortavik.prime.tracking.vehicle.common.enums.ClientType;
import com.dortavik.prime.tracking.pilot.common.enums.CommodityNature;
import com.dortavik.prime.tracking.pilot.common.enums.planning.TripStatus;
import com.dortavik.prime.tracking.vehicle.common.dto.LineHaulAuditEmbeddedKey;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

import org.joda.time.DateTime;
import org.springframework.data.mongodb.core.geo.GeoJsonPoint;

/**
 * FieldDefaults makes only unmodified fields private. Fields that already have an access modifier,
 * such as isActive, keep it.
 */
@FieldDefaults(level = AccessLevel.PRIVATE)
@Table(name = "line_haul_trip_AUD")
@IdClass(LineHaulAuditEmbeddedKey.class)
@Entity
@Getter
@Setter
@ToString
public class LineHaulTripAudit {

  private static final long serialVersionUID = 2988243687777035575L;

  /**
   * id alone repeats across revisions of the same trip, so it is unique only together with rev.
   */
  @Column(name = "id")
  @Id
  private Long id;

  @Column(name = "trip_code")
  private String tripCode;

  @Column(name = "client_id")
  private Integer clientId;

  @Column(name = "client_type")
  @Enumerated(EnumType.STRING)
  private ClientType clientType;

  @Column(name = "commodity_nature")
  @Enumerated(EnumType.STRING)
  private CommodityNature commodityNature;

  /**
   * GeoJsonPoint is a Spring Data MongoDB type, so storing it in this relational column depends on
   * whatever mapping the persistence setup provides.
   */
  @Column(name = "placement_location")
  private GeoJsonPoint placementLocation;

  @Column(name = "destination_location")
  private GeoJsonPoint destinationLocation;

  @Column(name = "client_route_id")
  private Long clientRouteId;

  @Column(name = "actual_route_id")
  private Long actualRouteId;

  @Column(name = "indent_id")
  private Long indentId;

  @Column(name = "commodity_id")
  private Long commodityId;

  @Column(name = "vehicle_type")
  private String vehicleType;

  @Column(name = "turn_around_time")
  private Double turnAroundTime;

  @Column(name = "placement_timestamp")
  private DateTime placementTimestamp;

  @Column(name = "dispatch_timestamp")
  private DateTime dispatchTimestamp;

  @Column(name = "planned_timestamp")
  private DateTime plannedTimestamp;

  @Column(name = "placement_assurance_dispatch_timestamp")
  private DateTime placementAssuranceDispatchTimestamp;

  @Column(name = "placed_timestamp")
  private DateTime placedTimestamp;

  @Column(name = "departure_timestamp")
  private DateTime departureTimestamp;

  @Column(name = "arrival_timestamp")
  private DateTime arrivalTimestamp;

  @Column(name = "closed_timestamp")
  private DateTime closedTimestamp;

  @Column(name = "vehicle_number")
  private String vehicleNumber;

  /**
   * Stored as the TripStatus constant name, so renaming a constant breaks existing audit rows.
   */
  @Column(name = "trip_status")
  @Enumerated(EnumType.STRING)
  private TripStatus tripStatus;

  @Column(name = "last_updated_timestamp")
  private DateTime lastUpdatedTimestamp;

  @Column(name = "validation_timestamp")
  private DateTime validationTimestamp;

  /**
   * Because this is a Boolean wrapper rather than a primitive, Lombok names the accessor
   * getIsActive, and the value can be null.
   */
  @Column(name = "is_active")
  protected Boolean isActive;

  @Column(name = "unloaded_timestamp")
  private DateTime unloadedTimestamp;

  /**
   * The missing modifier becomes private through FieldDefaults. rev is the second half of the
   * composite key.
   */
  @Column(name = "REV")
  @Id
  Long rev;
}
