/*
 * Extra figures for one pilot activity, kept in pilot_activity_extended and linked by
 * pilot_activity_id and pilot_id. It holds distances, mileage, estimated time, stoppage measures,
 * a mileage rating and performance flags. Every field is a boxed type, so any column may be null,
 * which means the value is not set.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.activity;

import com.dortavik.prime.tracking.pilot.common.enums.CommodityNature;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Entity
@Table(name = "pilot_activity_extended")
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PilotActivityExtended extends AbstractEntity {

  private static final long serialVersionUID = 1L;

  /**
   * With IDENTITY, the id is null until the row is inserted.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  /**
   * A plain id with no JPA relation, so loading this row never loads the activity.
   */
  @Column(name = "pilot_activity_id")
  private Long pilotActivityId;

  @Column(name = "pilot_id")
  private Long pilotId;

  @Column(name = "vehicle_type")
  private String vehicleType;

  @Column(name = "client_code")
  private String clientCode;

  /**
   * Stored by constant name, so CommodityNature constants must not be renamed.
   */
  @Column(name = "commodity_nature")
  @Enumerated(EnumType.STRING)
  private CommodityNature commodityNature;

  @Column(name = "actual_distance")
  private Double actualDistance;

  @Column(name = "actual_mileage")
  private Double actualMileage;

  @Column(name = "estimated_mileage")
  private Double estimatedMileage;

  @Column(name = "gps_distance")
  private Double gpsDistance;

  @Column(name = "historical_distance")
  private Double historicalDistance;

  @Column(name = "estimated_tat")
  private Long estimatedTat;

  @Column(name = "back_filled")
  private Boolean backFilled;

  /**
   * Because the field is a Boolean rather than a boolean, Lombok names the accessors getIsFuelling
   * and setIsFuelling.
   */
  @Column(name = "is_fuelling")
  private Boolean isFuelling;

  @Column(name = "mileage_performance_good")
  private Boolean mileagePerformanceGood;

  @Column(name = "time_performance_good")
  private Boolean timePerformanceGood;

  @Column(name = "mileage_rating")
  private Double mileageRating;

  @Column(name = "unscheduled_stoppage_count")
  private Integer unscheduledStoppageCount;

  @Column(name = "unscheduled_stoppage_time")
  private Long unscheduledStoppageTime;

}
