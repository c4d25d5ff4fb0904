/*
 * JPA entity for the zone table: a named zone with a latitude/longitude point stored as nullable
 * Doubles.
 */
package com.dortavik.prime.tracking.common.model;

import javax.persistence.Column;
import javax.persistence.Entity;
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
 * A zone, with the point its nearest-zone lookup measures from.
 */
@Entity
@Table(name = "zone")
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Zone {

  /**
   * Identity key the database assigns when the row is first saved.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "zone_name")
  private String zoneName;

  /**
   * Latitude and longitude are boxed, so a zone without coordinates reads as null, not 0.0, and
   * arithmetic on it must check first.
   */
  @Column(name = "latitude")
  private Double latitude;

  @Column(name = "longitude")
  private Double longitude;
}
