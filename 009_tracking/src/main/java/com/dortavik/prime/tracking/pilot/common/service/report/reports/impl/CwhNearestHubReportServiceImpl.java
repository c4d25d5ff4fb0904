/*
 * Builds one report row per selected warehouse that has coordinates, by scanning every hub that
 * has coordinates, so the work grows with warehouses times hubs. The hub list is filtered once and
 * the id-to-hub map is fetched once, both before the loop. isSelected uses that map to resolve hub
 * codes. Rows keep the order in which the warehouse service returns warehouses.
 */
package com.dortavik.prime.tracking.pilot.common.service.report.reports.impl;

import com.dortavik.prime.tracking.common.service.ClientWarehouseService;
import com.dortavik.prime.tracking.common.service.HubService;
import com.dortavik.prime.tracking.common.util.SphericalUtil;
import com.dortavik.prime.tracking.pilot.common.dto.report.GenericReportRequestDto;
import com.dortavik.prime.tracking.pilot.common.dto.report.responseDto.CwhNearestHubDto;
import com.dortavik.prime.tracking.pilot.common.model.mysql.ClientWarehouse;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.pilot.common.service.report.reports.CwhNearestHubReportService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * For each active client warehouse, the active real hub nearest to it by great-circle distance,
 * next to the hub the warehouse is assigned to. The request's cwhIds pick warehouses; its hubIds
 * and hubCodes pick warehouses by their assigned hub. Warehouses or hubs without coordinates are
 * left out.
 */
@Service
public class CwhNearestHubReportServiceImpl implements CwhNearestHubReportService {

  @Autowired private ClientWarehouseService clientWarehouseService;

  @Autowired private HubService hubService;

  @Override
  public List<CwhNearestHubDto> getNearestHubReportForClientWareHouse(
      GenericReportRequestDto request) {
    // Hubs missing either coordinate are dropped once here, so the inner loop can pass hub
    // coordinates straight to the distance call.
    List<Hub> hubs = hubService.getAllActiveRealHubs().stream()
        .filter(h -> null != h.getLatitude() && null != h.getLongitude())
        .collect(Collectors.toList());
    // Only isSelected reads this map, to turn a warehouse's assigned hub id into its code.
    Map<Long, Hub> hubMap = hubService.getHubMapByHubId();
    List<ClientWarehouse> warehouses = clientWarehouseService.getAllClientWarehousesActive();
    List<CwhNearestHubDto> rows = new ArrayList<>();
    for (ClientWarehouse cwh : warehouses) {
      // A warehouse without coordinates is skipped before any filtering, so it gets no row at all.
      if (null == cwh.getLatitude() || null == cwh.getLongitude() || !isSelected(request, cwh, hubMap)) {
        continue;
      }
      // Both stay null when no hub has coordinates; the warehouse still gets a row, with null
      // nearest-hub fields.
      Hub nearest = null;
      Double nearestDistance = null;
      for (Hub hub : hubs) {
        Double distance = SphericalUtil.computeDistanceBetween(cwh.getLatitude(),
            cwh.getLongitude(), hub.getLatitude(), hub.getLongitude());
        // Strict less-than keeps the earlier hub on a tie, so equal distances go to the hub that
        // comes first in the list.
        if (null == nearestDistance || distance < nearestDistance) {
          nearest = hub;
          nearestDistance = distance;
        }
      }
      // cwhName is filled from the warehouse code, and responsibleHubId is the assigned hub, which
      // need not be the nearest one.
      rows.add(CwhNearestHubDto.builder()
          .cwhId(cwh.getId())
          .cwhName(cwh.getCode())
          .nearestHubId(null != nearest ? nearest.getId() : null)
          .nearestHubCode(null != nearest ? nearest.getCode() : null)
          .responsibleHubId(cwh.getHubId())
          .cwhLatitude(cwh.getLatitude())
          .cwhLongitude(cwh.getLongitude())
          .hubLatitude(null != nearest ? nearest.getLatitude() : null)
          .hubLongitude(null != nearest ? nearest.getLongitude() : null)
          .build());
    }
    return rows;
  }

  /**
   * Every filter the request gives must pass; a null or empty list in the request turns its filter
   * off.
   */
  private boolean isSelected(GenericReportRequestDto request, ClientWarehouse cwh,
      Map<Long, Hub> hubMap) {
    if (!CollectionUtils.isEmpty(request.getCwhIds()) && !request.getCwhIds().contains(cwh.getId())) {
      return false;
    }
    if (!CollectionUtils.isEmpty(request.getHubIds()) && !request.getHubIds().contains(cwh.getHubId())) {
      return false;
    }
    if (!CollectionUtils.isEmpty(request.getHubCodes())) {
      // A warehouse with no assigned hub, or whose hub is not in the map, fails any hub-code
      // filter.
      Hub hub = null != cwh.getHubId() ? hubMap.get(cwh.getHubId()) : null;
      return null != hub && request.getHubCodes().contains(hub.getCode());
    }
    return true;
  }
}
