/*
 * JPA entity for hub_zone_map rows, each linking one hub id to one zone id.
 * HubZoneMapRepository.findByHubId reads it by hub.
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
 * The zone a hub belongs to.
 */
@Entity
@Table(name = "hub_zone_map")
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class HubZoneMap {

  /**
   * Identity key assigned by the database on insert, so it stays null on a new instance until it
   * is saved.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "hub_id")
  private Long hubId;

  @Column(name = "zone_id")
  private Long zoneId;
}
