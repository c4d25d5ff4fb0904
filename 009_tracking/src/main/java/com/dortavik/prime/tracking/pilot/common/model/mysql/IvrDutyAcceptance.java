/*
 * JPA entity for a row of the ivr_duty_acceptance table, linking a request, a duty and a pilot
 * with an action string. Lombok generates getters, setters, toString and the no-argument and
 * all-argument constructors.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Table(name = "ivr_duty_acceptance")
public class IvrDutyAcceptance {

  /**
   * The database fills this identity column on insert, so the id is null on a new object until it
   * is saved.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "request_id")
  private Long requestId;

  @Column(name = "duty_id")
  private Long dutyId;

  @Column(name = "pilot_id")
  private Long pilotId;

  @Column(name = "action")
  private String action;
}
