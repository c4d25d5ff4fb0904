/*
 * Maps pilot_rating rows, each recording the integer rating one pilot gives another within an
 * activity.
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

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@Entity
@Table(name = "pilot_rating")
public class PilotRating extends AbstractEntity {

  private static final long serialVersionUID = 1654060144709L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "from_pilot_id")
  private Long fromPilotId;

  @Column(name = "to_pilot_id")
  private Long toPilotId;

  /**
   * An Integer, so it may be null; nothing in this class limits its range.
   */
  @Column(name = "rating")
  private Integer rating;

  @Column(name = "activity_id")
  private Long activityId;

}
