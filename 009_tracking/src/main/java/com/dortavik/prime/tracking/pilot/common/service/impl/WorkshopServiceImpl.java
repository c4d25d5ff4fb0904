/*
 * Looks up workshops, fetched afresh from the asset-tracking API on every call, and finds the hub
 * nearest to a workshop. getAll converts each remote DTO, and every map and id lookup is built on
 * that full fetch, so nothing is cached between calls. Nearest-hub queries hand the workshop's
 * coordinates to HubService, which does the distance work.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.prime.tracking.pilot.common.dto.trip.WorkshopDto;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Workshop;
import com.dortavik.prime.tracking.pilot.common.service.AssetTrackingApiService;
import com.dortavik.prime.tracking.pilot.common.service.HubService;
import com.dortavik.prime.tracking.pilot.common.service.WorkshopService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class WorkshopServiceImpl implements WorkshopService {

  private static final Logger log = LoggerFactory.getLogger(WorkshopServiceImpl.class);

  @Autowired private HubService hubService;

  @Autowired private AssetTrackingApiService assetTrackingApiService;

  @Override
  public List<Workshop> getAll() {
    List<WorkshopDto> workshopDtoList = assetTrackingApiService.getAllWorkshops();
    return workshopDtoList.stream().map(x -> this.convert(x)).collect(Collectors.toList());
  }

  @Override
  public Map<Long, Workshop> getAllWorkshopsMap() {
    List<Workshop> workshops = getAll();
    // Collectors.toMap without a merge function throws IllegalStateException if two workshops
    // share an id.
    return workshops.stream().collect(Collectors.toMap(x -> x.getId(), x -> x));
  }

  @Override
  public Map<Long, Workshop> getAllWorkshopsMapByIds(final List<Long> ids) {
    // Repeated entries in ids come back repeated; the first occurrence is kept in the map.
    return getByWorkshopIds(ids).stream()
        .collect(Collectors.toMap(x -> x.getId(), x -> x, (a, b) -> a));
  }

  @Override
  public List<Workshop> getByWorkshopIds(final List<Long> ids) {
    // Null or empty ids return an empty, mutable list without calling the API.
    if (CollectionUtils.isEmpty(ids)) {
      return new ArrayList<>();
    }
    Map<Long, Workshop> workshopMap = getAllWorkshopsMap();
    // Output follows the order of ids and drops unknown ones; e.g. ids [7, 3, 9] with no workshop
    // 9 give [workshop 7, workshop 3].
    return ids.stream()
        .filter(x -> workshopMap.containsKey(x))
        .map(x -> workshopMap.get(x))
        .collect(Collectors.toList());
  }

  @Override
  public Workshop getByWorkshopId(Long id) {
    List<Workshop> workshops = getByWorkshopIds(Arrays.asList(id));
    // Null when the id matches no workshop.
    return CollectionUtils.isEmpty(workshops) ? null : workshops.get(0);
  }

  /**
   * The DTO's location id becomes the workshop id, so every id-keyed lookup here works on location
   * ids.
   */
  private Workshop convert(WorkshopDto workshopDto) {
    return Workshop.builder()
        .id(workshopDto.getLocationId())
        .name(workshopDto.getName())
        .latitude(workshopDto.getLatitude())
        .longitude(workshopDto.getLongitude())
        .address(workshopDto.getAddress())
        .build();
  }

  @Override
  public Hub getNearestHub(Workshop workshop) {
    // Candidates are limited to what getAllActiveRealHubs returns.
    List<Hub> allHubs = hubService.getAllActiveRealHubs();
    return hubService.getNearestHub(workshop.getLatitude(), workshop.getLongitude(), allHubs);
  }

  @Override
  public Hub getNearestHub(final Long id) {
    Workshop workshop = getByWorkshopId(id);
    // Unlike the overload above, no candidate hub list is passed, so which hubs are considered is
    // left to HubService.
    Hub hub = hubService.getNearestHub(workshop.getLatitude(), workshop.getLongitude(), null);
    log.info("Nearest hub to work shop {} is Hub {}", workshop, hub);
    return hub;
  }
}
