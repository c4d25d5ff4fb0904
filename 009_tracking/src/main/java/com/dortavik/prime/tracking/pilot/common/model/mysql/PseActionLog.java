/*
 * Maps a row of pse_action_log, which links a user id, a duty id and an activity id to an action
 * type, along with a location, a time and a reason. Lombok supplies the accessors and toString,
 * and the explicit constructor gives JPA its required no-args constructor.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql;

import com.dortavik.prime.tracking.pilot.common.enums.PseActionType;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Entity
@Table(name = "pse_action_log")
@Getter
@Setter
@ToString
public class PseActionLog extends AbstractEntity {

  private static final long serialVersionUID = 1654060144683L;
  @Id
  @Column(name = "id")
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "user_id")
  private Long userId;

  @Column(name = "pilot_duty_id")
  private Long pilotDutyId;

  @Column(name = "pilot_activity_id")
  private Long pilotActivityId;

  @Enumerated(value = EnumType.STRING)
  @Column(name = "action_type")
  private PseActionType actionType;

  private String location;
  private DateTime timestamp;
  private String reason;

  public PseActionLog() {

  }
}
