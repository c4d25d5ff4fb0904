/*
 * Supports pilots rating one another for an activity on a trip. getRatingDetail loads the
 * requesting user and fetches the trip's last activity through a custom query. It fills in the
 * pilot, the activity, start and end node cities, and remark tags grouped by rating value,
 * filtered by the user's primary-pilot flag. ratePilot stores one rating for each activity,
 * from-pilot and to-pilot combination, then stores one remark link per selected remark config
 * against the saved rating's id.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.impl;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.app.LastActivityDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.RatingDetailDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.RatingSubmitDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.RemarkTag;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.ClientWarehouse;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotRating;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotRatingRemarks;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.RatingRemarksConfig;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.app.PilotRatingRemarksRepository;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.app.PilotRatingRepository;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.app.RatingRemarksConfigRepository;
import com.dortavik.prime.tracking.pilot.common.service.ClientWarehouseService;
import com.dortavik.prime.tracking.pilot.common.service.CustomQueryService;
import com.dortavik.prime.tracking.pilot.common.service.HubService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotRatingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PilotRatingServiceImpl implements PilotRatingService {

  private static final Logger log = LoggerFactory.getLogger(PilotRatingServiceImpl.class);

  @Autowired RatingRemarksConfigRepository ratingRemarksConfigRepository;

  @Autowired PilotRatingRepository pilotRatingRepository;

  @Autowired PilotRatingRemarksRepository pilotRatingRemarksRepository;

  @Autowired CustomQueryService customQueryService;

  @Autowired HubService hubService;

  @Autowired ClientWarehouseService clientWarehouseService;

  @Autowired UserService userService;

  @Override
  public RatingDetailDTO getRatingDetail(Long tripId, Long userId) throws PrimeException {
    log.info("getRatingDetail, tripId: {}, userId: {}", tripId, userId);
    User user = userService.findById(userId);
    RatingDetailDTO ratingDetailDTO = new RatingDetailDTO();
    LastActivityDTO lastActivityDTO =
        customQueryService.findPilotLastActivity(tripId, user.getIsPrimaryPilot() ? false : true);
    ratingDetailDTO.setPilotName(lastActivityDTO.getPilotName());
    ratingDetailDTO.setPilotId(lastActivityDTO.getPilotId());
    ratingDetailDTO.setActivityId(lastActivityDTO.getActivityId());
    // Node names come from getNodeName, which returns a city or an empty string.
    ratingDetailDTO.setStartPitStop(getNodeName(lastActivityDTO.getStartNodeId(), lastActivityDTO.getStartNodeType()));
    ratingDetailDTO.setEndPitStop(getNodeName(lastActivityDTO.getEndNodeId(), lastActivityDTO.getEndNodeType()));
    // Remark choices are filtered by the requesting user's own primary flag, not by the flag
    // passed to the activity query.
    ratingDetailDTO.setRemarks(getRatingRemarks(user.getIsPrimaryPilot()));
    log.info("ratingDetailDTO: {}", ratingDetailDTO);
    return ratingDetailDTO;
  }

  @Override
  public Boolean ratePilot(RatingSubmitDTO ratingSubmitDTO) throws PrimeException {
    log.info("ratingSubmitDTO: {}", ratingSubmitDTO);
    // When an active rating already exists for the same activity, from-pilot and to-pilot, nothing
    // is saved and false is returned, so a repeated submission adds no second rating.
    if (!pilotRatingRepository
        .findAllByActivityIdAndFromPilotIdAndToPilotIdAndIsActiveTrue(
            ratingSubmitDTO.getActivityId(),
            ratingSubmitDTO.getFromPilotId(),
            ratingSubmitDTO.getToPilotId())
        .isEmpty()) return false;

    PilotRating pilotRating = new PilotRating();
    pilotRating.setRating(ratingSubmitDTO.getRatingValue());
    pilotRating.setToPilotId(ratingSubmitDTO.getToPilotId());
    pilotRating.setFromPilotId(ratingSubmitDTO.getFromPilotId());
    pilotRating.setActivityId(ratingSubmitDTO.getActivityId());
    // The saved entity is kept because its generated id is the foreign key for every remark row
    // below.
    final PilotRating finalPilotRating = pilotRatingRepository.save(pilotRating);

    List<PilotRatingRemarks> pilotRatingRemarksList = new ArrayList<>();
    // Each config id becomes its own remark row. Repeated ids give repeated rows, and an empty
    // list saves no remarks.
    ratingSubmitDTO
        .getRatingRemarksConfigIds()
        .forEach(
            ratingRemarkConfigId -> {
              PilotRatingRemarks pilotRatingRemarks = new PilotRatingRemarks();
              pilotRatingRemarks.setRatingRemarksConfigId(ratingRemarkConfigId);
              pilotRatingRemarks.setPilotRatingId(finalPilotRating.getId());
              pilotRatingRemarksList.add(pilotRatingRemarks);
            });
    pilotRatingRemarksRepository.saveAll(pilotRatingRemarksList);

    return true;
  }

  /**
   * Spreads each config's inclusive rating range onto single rating keys. For example, a config
   * with start 2 and end 4 puts the same RemarkTag under keys 2, 3 and 4, and keys collect tags
   * from every overlapping config. A config with start greater than end adds nothing, and ratings
   * no config covers are absent from the map.
   */
  private Map<Integer, List<RemarkTag>> getRatingRemarks(boolean isPrimaryPilot) {
    List<RatingRemarksConfig> ratingRemarksConfigList =
        ratingRemarksConfigRepository.findByIsApplicableForPrimaryPilotAndIsActiveTrue(
            isPrimaryPilot);
    Map<Integer, List<RemarkTag>> ratingRemarkMap = new HashMap<>();
    ratingRemarksConfigList.forEach(
        ratingRemarksConfig -> {
          int start = ratingRemarksConfig.getStartRating();
          int end = ratingRemarksConfig.getEndRating();
          RemarkTag remarkTag = new RemarkTag(
                  ratingRemarksConfig.getId(), ratingRemarksConfig.getRemarks());
          for (; start <= end; start++) {
            ratingRemarkMap.computeIfAbsent(start, k -> new ArrayList<>());
            ratingRemarkMap.get(start).add(remarkTag);
          }
        });
    return ratingRemarkMap;
  }

  /**
   * Resolves a node to its city: pit stops through the hub service, warehouses through the
   * warehouse service. A missing node or any other node type gives an empty string.
   */
  private String getNodeName(Long nodeId, NodeType nodeType) {
    switch (nodeType) {
      case PITSTOP:
        Hub pitstop = hubService.findByHubId(nodeId);
        return null != pitstop ? pitstop.getCity() : "";
      case CLIENT_WAREHOUSE:
        ClientWarehouse cwh = clientWarehouseService.getById(nodeId);
        return null != cwh ? cwh.getCity() : "";
      default:
        return "";
    }
  }
}
