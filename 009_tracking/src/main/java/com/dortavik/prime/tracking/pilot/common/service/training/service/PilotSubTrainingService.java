/*
 * Declares lesson-level training operations layered over courses: creating lessons and their
 * content, assigning lessons by pitstop node or by pilot id, removing them, and looking up the
 * locally stored lesson record. In the shown implementation, a lookup by course and lesson gates
 * every assign and remove entry point except assignSubTraining, which sends straight to Hogwarts.
 */
package com.dortavik.prime.tracking.pilot.common.service.training.service;

import com.dortavik.prime.tracking.pilot.common.model.mysql.training.PilotSubTrainingCategory;
import com.dortavik.prime.tracking.pilot.common.service.training.dto.SubTrainingContentRequestDto;
import com.dortavik.prime.tracking.pilot.common.service.training.dto.SubTrainingContentResponseDto;
import com.dortavik.prime.tracking.pilot.common.service.training.dto.SubTrainingRequestDto;
import com.dortavik.prime.tracking.pilot.common.service.training.dto.SubTrainingResponseDto;

import java.util.List;

/**
 * This service signifies sub training operations on pilot hogwarts system
 */
public interface PilotSubTrainingService {

  SubTrainingResponseDto createSubTraining(Long courseId, SubTrainingRequestDto requestDto,
      Long userId);

  SubTrainingContentResponseDto createSubTrainingContent(SubTrainingContentRequestDto requestDto,
      Long lessonId, Long userId);

  String assignSubTrainingOnPitstop(List<String> nodeIds, Long courseId, Long lessonId, Long userId);

  String assignSubTrainingToPilots(List<Long> pilotIds, Long courseId, Long lessonId, Long userId);

  /**
   * Lower-level call with no existence check; the Boolean chooses assign when true and remove when
   * false.
   */
  String assignSubTraining(List<Long> pilotIds, Long courseId, Long lessonId, Long userId,
      Boolean isAssignSubTraining);

  String removeSubTrainingFromPilots(List<Long> pilotIds, Long courseId, Long lessonId,
      Long userId);

  PilotSubTrainingCategory getByCourseIdAndLessonId(Long courseId, Long lessonId);

  PilotSubTrainingCategory getByLessonId(Long lessonId);
}
