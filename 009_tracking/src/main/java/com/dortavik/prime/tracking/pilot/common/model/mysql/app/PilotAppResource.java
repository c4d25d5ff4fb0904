/*
 * Maps pilot_app_resource. Each resource is classified by a PilotAppResourceType and a
 * PilotAppResourceTag, both stored as enum constant names, and its details are kept as one
 * resourceInfo string.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.app;

import com.dortavik.prime.tracking.pilot.common.enums.PilotAppResourceTag;
import com.dortavik.prime.tracking.pilot.common.enums.app.PilotAppResourceType;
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
@Table(name = "pilot_app_resource")
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PilotAppResource extends AbstractEntity {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  /**
   * Renaming a constant of either enum leaves stored rows with the old name unable to load.
   */
  @Column(name = "pilot_app_resource_type")
  @Enumerated(EnumType.STRING)
  private PilotAppResourceType pilotAppResourceType;

  @Column(name = "pilot_app_resource_tag")
  @Enumerated(EnumType.STRING)
  private PilotAppResourceTag pilotAppResourceTag;

  /**
   * resourceInfo is an unstructured string, and its format is up to the code that writes and reads
   * it.
   */
  @Column(name = "resource_info")
  private String resourceInfo;

}
