/*
 * Manages pilot training courses. It checks whether a hub may use training, creates courses
 * through HogwartsInternalService and mirrors each one as a local PilotTrainingCategory row, and
 * assigns or removes courses for pilots. The local active category is the record that a course
 * exists. Every assign or remove entry point except assignOrRemoveTraining first looks it up by
 * course id and throws PrimeException when none is active. Pilot ids, whether passed directly or
 * resolved from pitstop codes through UserService, are then wrapped into one
 * AssignAndRemoveTrainingRequestDto and sent in a single remote call.
 */
package com.dortavik.prime.tracking.pilot.common.service.training.service.impl;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.pilot.common.model.mysql.training.PilotTrainingCategory;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.training.PilotTrainingCategoryRepository;
import com.dortavik.prime.tracking.pilot.common.service.HubService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.training.dto.AssignAndRemoveTrainingRequestDto;
import com.dortavik.prime.tracking.pilot.common.service.training.dto.AttemptUserRequestDto;
import com.dortavik.prime.tracking.pilot.common.service.training.dto.TrainingRequestDto;
import com.dortavik.prime.tracking.pilot.common.service.training.dto.TrainingResponseDto;
import com.dortavik.prime.tracking.pilot.common.service.training.enums.PilotTrainingEnums;
import com.dortavik.prime.tracking.pilot.common.service.training.service.HogwartsInternalService;
import com.dortavik.prime.tracking.pilot.common.service.training.service.PilotTrainingService;
import com.dortavik.prime.tracking.pilot.common.service.training.util.PilotTrainingConstants;
import com.dortavik.prime.tracking.pilot.common.service.training.validations.ValidatePilotTraining;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class PilotTrainingServiceImpl implements PilotTrainingService {

  @Autowired
  private HubService hubService;

  @Autowired
  private ValidatePilotTraining validatePilotTraining;

  @Autowired
  private HogwartsInternalService hogwartsInternalService;

  @Autowired
  private PilotTrainingCategoryRepository trainingCategoryRepository;

  @Autowired
  private UserService userService;

  @Override
  public Boolean isPilotTrainingEnabled(String hubCode) {
    Hub hub = this.hubService.findByHubCode(hubCode);
    // True only when the hub code resolves to a hub and that hub's id is in the
    // TRAINING_ENABLED_HUBS list; an unknown hub code is logged and falls through to false rather
    // than throwing.
    if(Objects.nonNull(hub) && ((ArrayList) PilotTrainingEnums.TRAINING_ENABLED_HUBS.value() ).contains(hub.getId())){
      return Boolean.TRUE;
    }
    if(Objects.isNull(hub)){
      log.info("Getting Hub as null for hubCode {}",hubCode);
    }
    return Boolean.FALSE;
  }

  @Override
  public TrainingResponseDto createTraining(TrainingRequestDto requestDto,Long userId) {
    // Validation runs before the remote call, so a request missing a title, description or icon
    // URL never reaches the training system.
    this.validatePilotTraining.validateCreateTraining(requestDto);
    TrainingResponseDto pilotTraining = this.hogwartsInternalService.createPilotTraining(requestDto,userId);
    log.info("Pilot training response is {}",pilotTraining);
    // A null response, or one without an id, is returned as is and nothing is stored locally. The
    // duplicate check runs after the remote create, so a throw here leaves the remote course in
    // place and only skips the local save.
    if(pilotTraining != null && pilotTraining.getId() != null){
      PilotTrainingCategory trainingCategory = getTrainingCategoryByCourseId(pilotTraining.getId());
      if(trainingCategory!=null){
        log.warn("Training already exist on hogwarts system with title {}",pilotTraining.getTitle());
        throw new PrimeException("Training already exist on hogwarts system with Id "+pilotTraining.getId());
      }
      PilotTrainingCategory pilotTrainingCategory = PilotTrainingCategory.from(pilotTraining);
      this.trainingCategoryRepository.save(pilotTrainingCategory);
    }
    return pilotTraining;
  }

  @Override
  public String assignTrainingOnPitstops(List<String> pitstopCode, Long courseId,Long userId) {

    PilotTrainingCategory pilotTrainingCategory = getTrainingCategoryByCourseId(courseId);
    if(pilotTrainingCategory == null) {
      throw new PrimeException("No course exist with courseId "+courseId);
    }
    log.info("Assigning course of Id {} to nodes {}", courseId, pitstopCode);
    // Resolves the pitstops to users with role value 2 whose home pitstop is in the list; if no
    // users match, the id list is empty and is still sent as an assign request with no users.
    List<User> userList = this.userService.findByRoleAndHomePsIn(2,pitstopCode);
    List<Long> pilotIds =  userList.stream().map(User::getId).
        collect(Collectors.toList());
    return assignOrRemoveTraining(pilotIds,courseId,userId,Boolean.TRUE);
  }

  @Override
  public String assignTrainingToPilots(List<Long> pilotIds, Long courseId,Long userId) {
    PilotTrainingCategory pilotTrainingCategory = getTrainingCategoryByCourseId(courseId);
    if(pilotTrainingCategory == null) {
      throw new PrimeException("No course exist with courseId "+courseId);
    }
    log.info("Assigning course of Id {} to pilots {}", courseId, pilotIds);
    return assignOrRemoveTraining(pilotIds,courseId,userId,Boolean.TRUE);
  }

  /**
   * Performs no active-course check itself, so direct callers skip the guard that the other entry
   * points apply. The flag picks assign (TRUE) or remove (FALSE) on the remote side, and the
   * returned string is whatever that call yields.
   */
  @Override
  public String assignOrRemoveTraining(List<Long> pilotIds, Long courseId, Long userId,Boolean isAssignTraining) {
    List<AttemptUserRequestDto> userRequestDtos = new ArrayList<>();
    // Each pilot id becomes a string id tagged with the PILOT_TRAINING client key, e.g. ids [7, 9]
    // give two users "7" and "9"; a null list fails here with a NullPointerException.
    pilotIds.forEach(users -> userRequestDtos.add(AttemptUserRequestDto.builder().id(users.toString()).clientKey(
        PilotTrainingConstants.CLIENT_KEY_VALUE).build()));
    AssignAndRemoveTrainingRequestDto requestDto = AssignAndRemoveTrainingRequestDto.builder().users(userRequestDtos).
        courseId(courseId).build();
    log.info("Assigning pilot training for courseId {}, isAssignTraining {}",courseId,isAssignTraining);
    return hogwartsInternalService.assignAndRemovePilotTraining(requestDto,userId,isAssignTraining);
  }

  @Override
  public String removeTrainingFromPilots(List<Long> pilotIds, Long courseId,Long userId) {
    PilotTrainingCategory pilotTrainingCategory = getTrainingCategoryByCourseId(courseId);
    if(pilotTrainingCategory == null) {
      throw new PrimeException("No course exist with courseId "+courseId);
    }
    log.info("Removing course of Id {} to pilots {}", courseId, pilotIds);
    return assignOrRemoveTraining(pilotIds,courseId,userId,Boolean.FALSE);
  }

  /**
   * Only active categories count; callers treat a null result as the course not existing.
   */
  @Override
  public PilotTrainingCategory getTrainingCategoryByCourseId(Long courseId) {
    return this.trainingCategoryRepository.findByCourseIdAndIsActiveTrue(courseId);
  }

}
