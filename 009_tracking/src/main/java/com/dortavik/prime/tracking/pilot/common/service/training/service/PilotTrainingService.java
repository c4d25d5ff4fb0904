/*
 * Declares course-level pilot training operations: a keyed enable check, course creation,
 * assigning courses by pitstop node or pilot id, removal, and lookup of the stored course record.
 */
package com.dortavik.prime.tracking.pilot.common.service.training.service;

import com.dortavik.prime.tracking.pilot.common.model.mysql.training.PilotTrainingCategory;
import com.dortavik.prime.tracking.pilot.common.service.training.dto.TrainingRequestDto;
import com.dortavik.prime.tracking.pilot.common.service.training.dto.TrainingResponseDto;

import java.util.List;

/**
 * This service signifies pilot training operations on pilot hogwarts system
 */
public interface PilotTrainingService {

  Boolean isPilotTrainingEnabled(String key);

  TrainingResponseDto createTraining(TrainingRequestDto requestDto, Long userId);

  String assignTrainingOnPitstops(List<String> nodeIds, Long courseId, Long userId);

  String assignTrainingToPilots(List<Long> pilotIds, Long courseId, Long userId);

  String assignOrRemoveTraining(List<Long> pilotIds, Long courseId, Long userId,
      Boolean isAssignTraining);

  String removeTrainingFromPilots(List<Long> pilotIds, Long courseId, Long userId);

  /**
   * The sub-training service treats a null result here as a missing course and refuses to create a
   * lesson under it.
   */
  PilotTrainingCategory getTrainingCategoryByCourseId(Long courseId);
}
