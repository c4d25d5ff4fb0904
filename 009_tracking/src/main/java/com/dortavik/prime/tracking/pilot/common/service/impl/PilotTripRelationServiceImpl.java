/*
 * Finds the newest pilot-trip relation of a tracking with a JPA query on the EntityManager. It
 * also builds basic pilot DTOs by joining the users that UserService returns with their pilot pool
 * cache entries, matched by user id.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.BasicPilotInfoDTO;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotTripRelation;
import com.dortavik.prime.tracking.pilot.common.service.PilotTripRelationService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.PilotCacheObject;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.PilotPoolCacheService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Reads the pilot_trip_relation rows written by matching runs, and the basic details of pilots
 * (user plus pool cache state).
 */
@Service
public class PilotTripRelationServiceImpl implements PilotTripRelationService {

  @Autowired
  private EntityManager entityManager;

  @Autowired
  private UserService userService;

  @Autowired
  private PilotPoolCacheService pilotPoolCacheService;

  /**
   * The latest relation for the tracking executed after the given time, or null.
   */
  @Override
  public PilotTripRelation findTopByVntIdAndExecutionTimestampAfter(Long vntId,
      DateTime executionTimestamp) {
    // The comparison on the timestamp is strictly greater than, so a relation executed exactly at
    // executionTimestamp is left out. Ties on timestamp go to the higher id, and setMaxResults(1)
    // has the database return only that one row.
    List<PilotTripRelation> relations = entityManager.createQuery(
        "select r from PilotTripRelation r where r.vntId = :vntId"
            + " and r.executionTimestamp > :executionTimestamp"
            + " order by r.executionTimestamp desc, r.id desc", PilotTripRelation.class)
        .setParameter("vntId", vntId)
        .setParameter("executionTimestamp", executionTimestamp)
        .setMaxResults(1)
        .getResultList();
    // getResultList gives an empty list rather than throwing when nothing matches, so the no-match
    // case maps to null here instead of raising NoResultException as getSingleResult would.
    return relations.isEmpty() ? null : relations.get(0);
  }

  @Override
  public List<BasicPilotInfoDTO> getBasicPilotInfoDtos(List<Long> pilotIds) {
    List<BasicPilotInfoDTO> result = new ArrayList<>();
    // Null or empty ids return the empty list before either the cache or the user service is
    // called.
    if (CollectionUtils.isEmpty(pilotIds)) {
      return result;
    }
    // Cache entries for every requested id are fetched in one call and matched to users by id
    // inside the loop.
    Map<Long, PilotCacheObject> cacheObjects = pilotPoolCacheService.get(pilotIds, true);
    // The output follows the users returned, not pilotIds: an id with no user gives no DTO. For
    // example, ids [1, 2] with only user 1 found give one DTO.
    for (User user : userService.findByIdInIgnoreActiveFlag(pilotIds)) {
      BasicPilotInfoDTO dto = new BasicPilotInfoDTO();
      dto.updateFromUser(user);
      PilotCacheObject cacheObject = cacheObjects.get(user.getId());
      // A pilot missing from the cache still gets a DTO, with current node and next available time
      // left unset.
      if (null != cacheObject) {
        dto.setCurrentNode(cacheObject.getCurrentNodeDto());
        dto.setNextAvailableTimeStamp(cacheObject.getNextAvailableTimestamp());
      }
      result.add(dto);
    }
    return result;
  }
}
