/*
 * Manages pilot lessons by checking local records, delegating the remote work to
 * HogwartsInternalService, and keeping a local PilotSubTrainingCategory row for each created
 * lesson. Creation first requires PilotTrainingService to know the parent course. It then creates
 * the lesson on Hogwarts and stores the returned lesson id with the course id. The assign and
 * remove entry points first confirm an active local row for the course and lesson pair, then turn
 * pilot ids into a user list for one Hogwarts call.
 */
package com.dortavik.prime.tracking.pilot.common.service.training.service.impl;

import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.training.PilotSubTrainingCategory;
import com.dortavik.prime.tracking.pilot.common.model.mysql.training.PilotTrainingCategory;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.training.PilotSubTrainingCategoryRepository;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.training.dto.AssignSubTrainingRequestDto;
import com.dortavik.prime.tracking.pilot.common.service.training.dto.AttemptUserRequestDto;
import com.dortavik.prime.tracking.pilot.common.service.training.dto.SubTrainingContentRequestDto;
import com.dortavik.prime.tracking.pilot.common.service.training.dto.SubTrainingContentResponseDto;
import com.dortavik.prime.tracking.pilot.common.service.training.dto.SubTrainingRequestDto;
import com.dortavik.prime.tracking.pilot.common.service.training.dto.SubTrainingResponseDto;
import com.dortavik.prime.tracking.pilot.common.service.training.service.HogwartsInternalService;
import com.dortavik.prime.tracking.pilot.common.service.training.service.PilotSubTrainingService;
import com.dortavik.prime.tracking.pilot.common.service.training.service.PilotTrainingService;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * This class represents the implementations of pilot sub-training service operations
 */
@Slf4j
@Service
public class PilotSubTrainingServiceImpl implements PilotSubTrainingService {

  @Autowired
  private PilotTrainingService pilotTrainingService;

  @Autowired
  private HogwartsInternalService hogwartsInternalService;

  @Autowired
  private PilotSubTrainingCategoryRepository subTrainingCategoryRepository;

  @Autowired
  private UserService userService;

  @Override
  public SubTrainingResponseDto createSubTraining(Long courseId, SubTrainingRequestDto requestDto,
      Long userId) {
    // The course check runs before any remote call, so an unknown course id never reaches
    // Hogwarts.
    PilotTrainingCategory pilotTraining = pilotTrainingService.getTrainingCategoryByCourseId(courseId);
    if (isNull(pilotTraining)) {
      log.warn("No training exist with courseId {}", courseId);
      throw new PrimeException("No training exist with courseId " + courseId);
    }

    SubTrainingResponseDto pilotSubTraining = hogwartsInternalService
        .createPilotSubTraining(courseId, requestDto, userId);
    // If Hogwarts returns no lesson id, nothing is stored locally and the response is still
    // returned to the caller.
    if (nonNull(pilotSubTraining) && nonNull(pilotSubTraining.getLessonId())) {

      // This duplicate check happens after the remote lesson was created. On a clash the lesson
      // exists on Hogwarts, no new row is saved, and the caller gets an exception.
      PilotSubTrainingCategory subTrainingCategory = getByCourseIdAndLessonId(courseId,
          pilotSubTraining.getLessonId());
      if (nonNull(subTrainingCategory)) {
        log.warn("Sub Training already exist on hogwarts system with title {}",
            subTrainingCategory.getSubTrainingName());
        throw new PrimeException("Sub Training already exist on hogwarts system with lessonId "
            + subTrainingCategory.getLessonId());
      }

      // Only the title, course id and lesson id are set; the row links the Hogwarts lesson id back
      // to its course for later lookups.
      PilotSubTrainingCategory pilotSubTrainingCategory = PilotSubTrainingCategory
          .builder()
          .subTrainingName(pilotSubTraining.getTitle())
          .courseId(courseId)
          .lessonId(pilotSubTraining.getLessonId())
          .build();
      subTrainingCategoryRepository.save(pilotSubTrainingCategory);
    }

    return pilotSubTraining;
  }

  @Override
  public SubTrainingContentResponseDto createSubTrainingContent(SubTrainingContentRequestDto dto,
      Long lessonId, Long userId) {
    // Content creation looks up the lesson by id alone, not by course, and needs an active local
    // record before calling Hogwarts.
    PilotSubTrainingCategory pilotSubTrainingCategory = getByLessonId(lessonId);
    if (isNull(pilotSubTrainingCategory)) {
      throw new PrimeException("Lesson does not exist with Id " + lessonId);
    }
    log.info("Creating sub training content for lessonId {}", lessonId);
    return hogwartsInternalService.createSubTrainingContent(dto, lessonId, userId);
  }

  @Override
  public String assignSubTrainingOnPitstop(List<String> nodeIds, Long courseId, Long lessonId,
      Long userId) {

    requiresCourseAndLessonExist(courseId, lessonId);

    log.info("Assign courseId {}, and lessonId {}, on nodes {}", courseId, lessonId, nodeIds);
    // role code 2 selects pilots
    List<User> userList = userService.findByRoleAndHomePsIn(2, nodeIds);

    // The ids come from users found on the given nodes; if none match, an empty list still goes on
    // to Hogwarts as an assignment.
    List<Long> pilotIds = userList.stream().map(User::getId).collect(Collectors.toList());
    return assignSubTraining(pilotIds, courseId, lessonId, userId, Boolean.TRUE);
  }

  @Override
  public String assignSubTrainingToPilots(List<Long> pilotIds, Long courseId, Long lessonId, Long userId) {
    requiresCourseAndLessonExist(courseId, lessonId);
    log.info("Assigning courseId {}, and lessonId {}, for pilotIds {}", courseId, lessonId,
        pilotIds);
    return assignSubTraining(pilotIds, courseId, lessonId, userId, Boolean.TRUE);
  }

  /**
   * Performs no existence check of its own, so a caller that invokes it directly reaches Hogwarts
   * without the local lesson check.
   */
  @Override
  public String assignSubTraining(List<Long> pilotIds, Long courseId, Long lessonId, Long userId,
      Boolean isAssignSubTraining) {

    // Each pilot id becomes a string user id tagged with the PILOT_TRAINING client key. For pilot
    // ids 5 and 9 the body holds two users, "5" and "9", plus the lesson id. A null list throws
    // here.
    List<AttemptUserRequestDto> attemptLessonRequestDto = new ArrayList<>();
    pilotIds.forEach(pilot -> attemptLessonRequestDto.add(
        AttemptUserRequestDto.builder()
            .id(String.valueOf(pilot))
            .clientKey("PILOT_TRAINING")
            .build())
    );

    AssignSubTrainingRequestDto requestDto = AssignSubTrainingRequestDto
        .builder()
        .users(attemptLessonRequestDto)
        .lessonId(lessonId)
        .build();
    // The course id goes into the URL while the lesson id stays in the body built above.
    return hogwartsInternalService
        .assignAndRemovePilotSubTraining(requestDto, courseId, userId, isAssignSubTraining);
  }

  @Override
  public String removeSubTrainingFromPilots(List<Long> pilotIds, Long courseId, Long lessonId,
      Long userId) {
    requiresCourseAndLessonExist(courseId, lessonId);
    log.info("Removing courseId {}, and lessonId {}, for pilotIds {}", courseId, lessonId,
        pilotIds);
    return assignSubTraining(pilotIds, courseId, lessonId, userId, Boolean.FALSE);
  }

  /**
   * Shared guard for assign and remove. It matches on both ids, so an inactive row, or a lesson id
   * stored under a different course, fails the check.
   */
  private void requiresCourseAndLessonExist(Long courseId, Long lessonId) {
    PilotSubTrainingCategory subTrainingCategory = getByCourseIdAndLessonId(courseId, lessonId);
    if (isNull(subTrainingCategory)) {
      throw new PrimeException("No Sub Training exist on system with lessonId " + lessonId);
    }
  }

  @Override
  public PilotSubTrainingCategory getByCourseIdAndLessonId(Long courseId, Long lessonId) {
    // Only rows flagged active are found, so inactive lessons count as missing for the checks that
    // use this lookup.
    return subTrainingCategoryRepository
        .findByCourseIdAndLessonIdAndIsActiveTrue(courseId, lessonId);
  }

  @Override
  public PilotSubTrainingCategory getByLessonId(Long lessonId) {
    // Looks up among active rows by lesson id alone; content creation relies on this.
    return subTrainingCategoryRepository.findByLessonIdAndIsActiveTrue(lessonId);
  }
}
