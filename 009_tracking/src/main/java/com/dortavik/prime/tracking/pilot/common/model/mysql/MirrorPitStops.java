/*
 * Records a pairing of one hub with its mirror hub, each held as a raw hub id rather than a mapped
 * entity.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql;

import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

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

@Entity
@Table(name = "mirror_pitstops")
@Getter
@Setter
@Builder
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class MirrorPitStops extends AbstractEntity {

  private static final long serialVersionUID = 1_654_060_144_669L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  /**
   * Plain Long columns mean JPA loads no Hub objects for either side; resolving the ids is left to
   * callers.
   */
  @Column(name = "hub")
  private Long hub;

  @Column(name = "mirror_hub")
  private Long mirrorHub;

}
