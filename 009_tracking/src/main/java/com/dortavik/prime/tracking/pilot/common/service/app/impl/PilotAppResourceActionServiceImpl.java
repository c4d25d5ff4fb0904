/*
 * Reads and updates one user's action records on app resources. Every query returns only active
 * records. updateResourceAction is the write path: it applies the first requested action against
 * the user's existing records for that resource. It returns the DTO rewritten with the user's
 * resulting set of actions.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.impl;

import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppResourceDto;
import com.dortavik.prime.tracking.pilot.common.enums.app.UserAction;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotAppResourceAction;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.app.PilotAppResourceActionRepository;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppResourceActionService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class PilotAppResourceActionServiceImpl implements PilotAppResourceActionService {
  private static final Logger log = LoggerFactory
      .getLogger(PilotAppResourceActionServiceImpl.class);

  @Autowired
  private PilotAppResourceActionRepository resourceActionRepo;

  /**
   * Returns the first matching active record, or null when there is none; the order comes from the
   * repository query.
   */
  @Override
  public PilotAppResourceAction getResourceActionByUserIdAndResourceIdAndUserAction(
      Long userId, Long resourceId, UserAction userAction) {
    List<PilotAppResourceAction> pilotAppResourceActions =
        getResourceActionsByUserIdAndResourceId(userId, resourceId, userAction);
    if (CollectionUtils.isEmpty(pilotAppResourceActions)) {
      return null;
    }
    return pilotAppResourceActions.get(0);
  }

  @Override
  public List<PilotAppResourceAction> getResourceActionsByUserIdAndResourceId(Long userId,
      Long resourceId, UserAction userAction) {
    return resourceActionRepo.findByUserIdAndResourceIdAndUserActionAndIsActiveIsTrue(
        userId, resourceId, userAction);
  }

  @Override
  public List<PilotAppResourceAction> getResourceActionsByUserIdAndResourceIdIn(Long userId,
      List<Long> resourceIds) {
    return resourceActionRepo.findByUserIdAndResourceIdInAndIsActiveIsTrue(userId, resourceIds);
  }

  @Override
  public List<PilotAppResourceAction> getResourceActionsByUserIdAndResourceId(
      Long userId, Long resourceId) {
    return resourceActionRepo.findByUserIdAndResourceIdAndIsActiveIsTrue(userId, resourceId);
  }

  private PilotAppResourceAction save(PilotAppResourceAction pilotAppResourceAction) {
    return resourceActionRepo.save(pilotAppResourceAction);
  }

  /**
   * Only the first action in the DTO is applied, and a DTO with no actions is returned untouched.
   * If a record for that action exists, LIKED works as a toggle: the record is deactivated and
   * LIKED is dropped from the result. Any other action has its count raised by one. If no record
   * exists, a new one is saved with count 1. Example: liking an already-liked resource returns the
   * set without LIKED, and liking it again creates a fresh LIKED record.
   */
  @Override
  public PilotAppResourceDto updateResourceAction(Long userId,
      PilotAppResourceDto pilotAppResourceDto) {
    if (CollectionUtils.isEmpty(pilotAppResourceDto.getUserActions())) {
      return pilotAppResourceDto;
    }
    UserAction userAction = pilotAppResourceDto.getUserActions().get(0);
    List<PilotAppResourceAction> pilotAppResourceActions = getResourceActionsByUserIdAndResourceId(
        userId, pilotAppResourceDto.getResourceId());
    PilotAppResourceAction pilotAppResourceAction = null;
    Set<UserAction> actions = new HashSet<>();
    if (!CollectionUtils.isEmpty(pilotAppResourceActions)) {
      pilotAppResourceAction =
          pilotAppResourceActions.stream().filter(x -> userAction.equals(x.getUserAction()))
              .findFirst().orElse(null);
      // The returned set starts from every active action on this resource, so actions other than
      // the requested one are reported back unchanged.
      actions = pilotAppResourceActions.stream().map(x -> x.getUserAction())
          .collect(Collectors.toSet());
    }
    if (null != pilotAppResourceAction) {
      if (UserAction.LIKED.equals(userAction)) {
        pilotAppResourceAction.setIsActive(false);
        actions.remove(UserAction.LIKED);
      } else {
        pilotAppResourceAction.setCount(pilotAppResourceAction.getCount() + 1);
      }
      save(pilotAppResourceAction);
    } else {
      // Reached for a first-time action, which is added to the returned set along with the new
      // record.
      actions.add(userAction);
      save(PilotAppResourceAction.builder().resourceId(pilotAppResourceDto.getResourceId())
          .userAction(userAction).userId(userId).count(1).userAction(userAction).build());
    }
    pilotAppResourceDto.setUserActions(new ArrayList<>(actions));
    return pilotAppResourceDto;
  }
}
