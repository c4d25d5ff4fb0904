/*
 * JPA entity for region_polygon rows: a named region whose outline is stored as polygon text, plus
 * a flag for whether vehicle entry into it is barred.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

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

/**
 * A named region drawn as a polygon (WKT), possibly closed to vehicle entry.
 */
@Entity
@Table(name = "region_polygon")
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RegionPolygon extends AbstractEntity {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  /**
   * Display name; nothing here makes it unique.
   */
  @Column(name = "name")
  private String name;

  /**
   * Stored as raw TEXT, so the entity neither parses nor validates the geometry; any reader must
   * parse it before testing points against it.
   */
  @Column(name = "polygon", columnDefinition = "TEXT")
  private String polygon;

  /**
   * Boxed Boolean, so null is distinct from false and must be handled by readers.
   */
  @Column(name = "no_entry_enabled")
  private Boolean noEntryEnabled;
}
