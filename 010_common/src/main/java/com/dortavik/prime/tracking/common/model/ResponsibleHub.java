/*
 * JPA entity for responsible_hub rows, each pairing a hub id with the id of the hub that covers
 * for it. An is_active flag lets ResponsibleHubRepository filter the pairs.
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
 * The hub responsible for another hub (for one that is not available itself).
 */
@Entity
@Table(name = "responsible_hub")
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ResponsibleHub {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "hub_id")
  private Long hubId;

  /**
   * A hub may have several rows, since the lookup returns a list.
   */
  @Column(name = "responsible_hub_id")
  private Long responsibleHubId;

  /**
   * Boxed Boolean: rows with null here match neither true nor false when callers query by flag.
   */
  @Column(name = "is_active")
  private Boolean isActive;
}
