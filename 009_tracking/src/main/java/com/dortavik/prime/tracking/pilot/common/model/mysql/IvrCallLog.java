/*
 * JPA entity for one row of the ivr_call_log table: a call tied to a duty and a pilot, with its
 * sid, caller and phone numbers, duration, start time, status text and processing status. Lombok
 * generates accessors, toString and both constructors. The all-args constructor takes the fields
 * in declaration order, so reordering fields changes its signature.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql;

import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;
import com.dortavik.prime.tracking.pilot.common.enums.IvrCallStatus;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Entity
@AllArgsConstructor
@NoArgsConstructor
@Table(name = "ivr_call_log")
@Getter
@Setter
@ToString
public class IvrCallLog extends AbstractEntity {

  /**
   * Set by the database identity column on insert, so it is null on a new instance until it is
   * saved.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "duty_id")
  private Long dutyId;

  @Column(name = "pilot_id")
  private Long pilotId;

  @Column(name = "sid")
  private Long sid;

  @Column(name = "caller_id")
  private Long callerId;

  @Column(name = "phone_no")
  private Long phoneNo;

  @Column(name = "duration")
  private Integer duration;

  @Column(name = "start_time")
  private String startTime;

  @Column(name = "status")
  private String status;

  @Column(name = "action")
  private Boolean action;

  /**
   * Stored as the enum constant's name, so renaming a constant breaks loading of rows that hold
   * the old name.
   */
  @Column(name = "call_process_status")
  @Enumerated(EnumType.STRING)
  private IvrCallStatus ivrCallStatus;

  @Column(name = "save_timestamp")
  private Long saveTimestamp;

}
