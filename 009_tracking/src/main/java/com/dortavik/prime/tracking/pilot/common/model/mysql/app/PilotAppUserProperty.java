/*
 * Maps pilot_app_user_property, holding per-user settings: a language stored as a
 * SupportedLanguage name, an app enable flag, an average mileage and a GPS protocol string.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.app;

import com.dortavik.prime.tracking.pilot.common.enums.translation.SupportedLanguage;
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
@Table(name = "pilot_app_user_property")
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PilotAppUserProperty extends AbstractEntity {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "user_id")
  private Long userId;

  @Enumerated(EnumType.STRING)
  @Column(name = "language")
  private SupportedLanguage language;

  /**
   * Boolean wrapper, so a null column stays distinct from false, and unboxing it in a condition
   * throws when it is null.
   */
  @Column(name = "enable_app")
  private Boolean enableApp;

  /**
   * avgMileage is a Double, so stored values carry floating-point rounding, and this mapping
   * defines no unit for it.
   */
  @Column(name = "avg_mileage")
  private Double avgMileage;

  @Column(name = "gps_protocol")
  private String gpsProtocol;

}
