/*
 * Maps one row of the vehicle_ivr_call_log table to a JPA entity recording an IVR call tied to a
 * user and a journey: the number called, start time, duration, language, processing status and
 * callback module. Lombok generates the accessors, the no-argument and all-argument constructors,
 * a builder and toString.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;
import com.dortavik.prime.tracking.pilot.common.enums.IvrCallStatus;
import com.dortavik.prime.tracking.vehicle.common.enums.IvrCallbackModule;
import com.dortavik.prime.tracking.pilot.common.enums.SupportedLanguage;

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

import org.joda.time.DateTime;

/**
 * Stores basic info regarding IVR calls.
 */
@Entity
@Table(name = "vehicle_ivr_call_log")
@AllArgsConstructor
@NoArgsConstructor
@Builder
@ToString
public class VehicleIvrCallLog extends AbstractEntity {

  /**
   * Left null on new instances; the database identity column assigns it when the row is inserted.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Getter
  @Setter
  private Long id;

  @Column(name = "user_id")
  @Getter
  @Setter
  private Long userId;

  @Column(name = "journey_id")
  @Getter
  @Setter
  private Long journeyId;

  @Column(name = "contact_number")
  @Getter
  @Setter
  private String contactNumber;

  @Column(name = "duration")
  @Getter
  @Setter
  private Long duration;

  @Column(name = "start_time")
  @Getter
  @Setter
  private DateTime startTime;

  /**
   * Stored as the enum constant's name, so renaming a constant leaves existing rows unmappable.
   */
  @Column(name = "language")
  @Enumerated(EnumType.STRING)
  @Getter
  @Setter
  private SupportedLanguage language;

  /**
   * The field name differs from its column, call_process_status, and JPQL queries must use the
   * field name.
   */
  @Column(name = "call_process_status")
  @Enumerated(EnumType.STRING)
  @Getter
  @Setter
  private IvrCallStatus ivrCallStatus;

  @Column(name = "ivr_callback_module")
  @Enumerated(EnumType.STRING)
  @Getter
  @Setter
  private IvrCallbackModule ivrCallbackModule;
}
