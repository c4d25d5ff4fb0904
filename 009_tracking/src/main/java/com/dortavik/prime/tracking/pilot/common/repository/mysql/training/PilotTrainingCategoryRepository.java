/*
 * Spring Data CRUD access to PilotTrainingCategory rows, with a lookup of the single active row
 * for a course id.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.training;

import com.dortavik.prime.tracking.pilot.common.model.mysql.training.PilotTrainingCategory;

import org.springframework.data.repository.CrudRepository;

public interface PilotTrainingCategoryRepository extends
    CrudRepository<PilotTrainingCategory, Long> {

  PilotTrainingCategory findByCourseIdAndIsActiveTrue(Long courseId);
}
