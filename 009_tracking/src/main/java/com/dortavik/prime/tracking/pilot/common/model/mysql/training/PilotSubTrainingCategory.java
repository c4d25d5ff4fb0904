/*
 * JPA entity for one sub-training entry, a named lesson within a course, stored in
 * pilot_sub_training_category with a database-generated id. It inherits whatever AbstractEntity
 * maps and gets Lombok-generated constructors, builder, accessors and toString.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.training;

import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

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

/**
 * The unique key covers course_id, lesson_id and is_active, so a given course and lesson pair may
 * occur at most once per is_active value; is_active is not a field declared in this class.
 */
@AllArgsConstructor
@Builder
@Getter
@Setter
@ToString
@NoArgsConstructor
@Entity
@Table(name = "pilot_sub_training_category",
    uniqueConstraints = {
        @UniqueConstraint(columnNames = {"course_id", "lesson_id", "is_active"})
})
public class PilotSubTrainingCategory extends AbstractEntity {

  private static final long serialVersionUID = 1654060144766L;

  @Id
  @GeneratedValue(strategy= GenerationType.IDENTITY)
  private Long id;


  @Column(name = "sub_training_name")
  private String subTrainingName;

  @Column(name = "course_id")
  private Long courseId;

  @Column(name = "lesson_id")
  private Long lessonId;


}
