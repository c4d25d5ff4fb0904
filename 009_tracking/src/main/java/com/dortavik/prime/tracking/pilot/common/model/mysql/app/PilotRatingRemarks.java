/*
 * Maps pilot_rating_remarks rows, each linking one pilot rating to one remarks configuration;
 * nothing here stops several rows sharing the same pilot rating id.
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
@Table(name = "pilot_rating_remarks")
public class PilotRatingRemarks extends AbstractEntity {

  private static final long serialVersionUID = 1654060144710L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  /**
   * Both links are plain id columns with no JPA relationship, so referenced rows are neither
   * loaded nor checked by this entity.
   */
  @Column(name = "rating_remarks_config_id")
  private Integer ratingRemarksConfigId;

  @Column(name = "pilot_rating_id")
  private Long pilotRatingId;
}
