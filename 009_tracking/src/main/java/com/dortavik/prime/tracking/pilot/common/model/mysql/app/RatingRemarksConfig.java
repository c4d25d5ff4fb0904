/*
 * Maps rating_remarks_config rows, each holding remark text, a start and end rating, and a flag
 * for whether it applies to the primary pilot.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.app;

import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.springframework.stereotype.Component;

@Getter
@Setter
@Entity
@Component
@Table(name = "rating_remarks_config")
public class RatingRemarksConfig extends AbstractEntity {

  private static final long serialVersionUID = 1654060144711L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "remarks")
  private String remarks;

  /**
   * This class only stores the two rating bounds and never compares a rating against them.
   */
  @Column(name = "start_rating")
  private Integer startRating;

  @Column(name = "end_rating")
  private Integer endRating;

  /**
   * A Boolean object, so null is possible and differs from false for code that tests it.
   */
  @Column(name = "is_applicable_for_primary_pilot")
  private Boolean isApplicableForPrimaryPilot;
}
