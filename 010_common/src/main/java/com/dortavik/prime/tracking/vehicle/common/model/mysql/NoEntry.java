/*
 * JPA entity for one no_entry row: a time window, start and end as LocalTime with no date, tied to
 * a city code, vehicle type, node (type and id), region polygon and day of week. Rows are built
 * either with the no-argument constructor plus setters, or with the Lombok builder over the
 * all-arguments constructor. The id is database-generated, so a builder call that leaves id unset
 * yields a null id that the insert fills in.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import com.dortavik.athena.utility.enums.NodeType;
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

import org.joda.time.LocalTime;

@Entity
@Table(name = "no_entry")
@NoArgsConstructor
@ToString
public class NoEntry extends AbstractEntity {

  /**
   * Fixed serialization version, so serialized instances stay readable while this number is
   * unchanged.
   */
  private static final long serialVersionUID = -1654158327888347169L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Getter
  @Setter
  private Long id;

  @Column(name = "city_code")
  @Getter
  @Setter
  private String cityCode;

  @Column(name = "vehicle_type")
  @Getter
  @Setter
  private String vehicleType;

  /**
   * Persisted as the NodeType constant's name rather than its ordinal.
   */
  @Column(name = "node_type")
  @Enumerated(EnumType.STRING)
  @Getter
  @Setter
  private NodeType nodeType;

  @Column(name = "node_id")
  @Getter
  @Setter
  private Long nodeId;

  @Column(name = "start_time")
  @Getter
  @Setter
  private LocalTime startTime;

  @Column(name = "end_time")
  @Getter
  @Setter
  private LocalTime endTime;

  @Column(name = "region_polygon_id")
  @Getter
  @Setter
  private Long regionPolygonId;

  @Column(name = "day_of_week")
  @Getter
  @Setter
  private Integer dayOfWeek;

  @Builder
  @ConstructorProperties({"id", "cityCode", "vehicleType", "nodeType", "nodeId", "startTime", "endTime",
      "regionPolygonId", "dayOfWeek"})
  public NoEntry(Long id, String cityCode, String vehicleType, NodeType nodeType, Long nodeId, LocalTime startTime,
      LocalTime endTime, Long regionPolygonId, Integer dayOfWeek) {
    this.id = id;
    this.cityCode = cityCode;
    this.vehicleType = vehicleType;
    this.nodeType = nodeType;
    this.nodeId = nodeId;
    this.startTime = startTime;
    this.endTime = endTime;
    this.regionPolygonId = regionPolygonId;
    this.dayOfWeek = dayOfWeek;
  }
}
