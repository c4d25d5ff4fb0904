/*
 * Declares the calls that forward pilot training requests to the Hogwarts internal service. They
 * cover creating a course, a lesson under a course, and content under a lesson, and assigning or
 * removing courses and lessons for users. Each call takes the acting user's id, which the shown
 * implementation turns into request headers.
 */
package com.dortavik.prime.tracking.pilot.common.service.training.service;

import com.dortavik.prime.tracking.pilot.common.service.training.dto.AssignAndRemoveTrainingRequestDto;
import com.dortavik.prime.tracking.pilot.common.service.training.dto.AssignSubTrainingRequestDto;
import com.dortavik.prime.tracking.pilot.common.service.training.dto.SubTrainingContentRequestDto;
import com.dortavik.prime.tracking.pilot.common.service.training.dto.SubTrainingContentResponseDto;
import com.dortavik.prime.tracking.pilot.common.service.training.dto.SubTrainingRequestDto;
import com.dortavik.prime.tracking.pilot.common.service.training.dto.SubTrainingResponseDto;
import com.dortavik.prime.tracking.pilot.common.service.training.dto.TrainingRequestDto;
import com.dortavik.prime.tracking.pilot.common.service.training.dto.TrainingResponseDto;

/**
 * This service represents the internal hogwart services for pilot-training operation
 */
public interface HogwartsInternalService {

  TrainingResponseDto createPilotTraining(TrainingRequestDto request, Long userId);

  SubTrainingResponseDto createPilotSubTraining(Long courseId, SubTrainingRequestDto requestDto,
      Long userId);

  /**
   * One call covers both directions: the Boolean picks assign or remove, and the result is the
   * response data as text.
   */
  String assignAndRemovePilotTraining(AssignAndRemoveTrainingRequestDto requestDto, Long userId,
      Boolean isAssignTraining);

  String assignAndRemovePilotSubTraining(AssignSubTrainingRequestDto requestDto, Long courseId,
      Long userId, Boolean isAssignSubTraining);

  SubTrainingContentResponseDto createSubTrainingContent(SubTrainingContentRequestDto requestDto,
      Long lessonId, Long userId);
}
