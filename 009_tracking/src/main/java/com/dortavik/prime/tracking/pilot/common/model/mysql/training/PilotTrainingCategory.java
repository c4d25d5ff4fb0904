/*
 * JPA entity naming one training category per course, kept in pilot_training_category with at most
 * one row per course_id, and built from a training service response through its static factory
 * method.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.training;

import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;
import com.dortavik.prime.tracking.pilot.common.service.training.dto.TrainingResponseDto;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@AllArgsConstructor
@Builder
@Getter
@Setter
@ToString
@NoArgsConstructor
@Entity
@Table(name = "pilot_training_category",
    uniqueConstraints = {
        @UniqueConstraint(columnNames = "course_id")
})
public class PilotTrainingCategory extends AbstractEntity {

  private static final long serialVersionUID = 1654060144767L;

  @Id
  @GeneratedValue(strategy= GenerationType.IDENTITY)
  private Long id;


  @Column(name = "training_name")
  private String trainingName;

  @Column(name = "course_id")
  private Long courseId;


  // Maps the DTO's title to trainingName and the DTO's own id to courseId, leaving id null so the
  // IDENTITY column assigns it on insert; saving a second category for the same course breaks the
  // course_id unique key.
  public static PilotTrainingCategory from(TrainingResponseDto pilotTraining) {
    return PilotTrainingCategory.builder()
        .trainingName(pilotTraining.getTitle())
        .courseId(pilotTraining.getId())
        .build();
  }


}
