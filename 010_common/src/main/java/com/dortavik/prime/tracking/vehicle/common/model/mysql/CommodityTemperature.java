/*
 * JPA entity for commodity_temperature rows: for one commodity of one client, the allowed
 * temperature range and the set point, all as whole-degree Integers.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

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

/**
 * The temperature band (degrees Celsius) a commodity of a client must be carried in.
 */
@Entity
@Table(name = "commodity_temperature")
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CommodityTemperature {

  /**
   * Identity key assigned by the database on insert.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "commodity_id")
  private Long commodityId;

  /**
   * An Integer, while commodityId is a Long, so callers holding a Long client id must narrow it.
   */
  @Column(name = "client_id")
  private Integer clientId;

  /**
   * Lower and upper bounds of the range; boxed, so either may be null and reads must check.
   */
  @Column(name = "min_temperature")
  private Integer minTemperature;

  @Column(name = "max_temperature")
  private Integer maxTemperature;

  /**
   * The target setting, kept apart from the bounds.
   */
  @Column(name = "set_temperature")
  private Integer setTemperature;
}
