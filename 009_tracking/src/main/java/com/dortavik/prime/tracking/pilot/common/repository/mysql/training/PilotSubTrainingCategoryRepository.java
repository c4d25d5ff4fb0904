/*
 * Spring Data CRUD access to PilotSubTrainingCategory rows, with lookups of the active row by
 * course and lesson or by lesson alone.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.training;

import com.dortavik.prime.tracking.pilot.common.model.mysql.training.PilotSubTrainingCategory;

import org.springframework.data.repository.CrudRepository;

public interface PilotSubTrainingCategoryRepository extends
    CrudRepository<PilotSubTrainingCategory, Long> {

  PilotSubTrainingCategory findByCourseIdAndLessonIdAndIsActiveTrue(Long courseId, Long lessonId);

  /**
   * Single result. More than one active row for the lesson makes Spring Data throw instead of
   * choosing one.
   */
  PilotSubTrainingCategory findByLessonIdAndIsActiveTrue(Long lessonId);
}
