/*
 * Row in app_version_features that pairs a language and an app version with a features text and an
 * upgradeHours count. The entity stores these values as given and does not parse or check any of
 * them.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.app;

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
@Table(name = "app_version_features")
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AppVersionFeatures extends AbstractEntity {

  private static final long serialVersionUID = 1L;

  /**
   * With IDENTITY, the id is null until the row is inserted.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "language")
  private String language;

  @Column(name = "version")
  private String version;

  /**
   * Free text whose format this entity does not read or check.
   */
  @Column(name = "features")
  private String features;

  @Column(name = "upgrade_hours")
  private Integer upgradeHours;

}
