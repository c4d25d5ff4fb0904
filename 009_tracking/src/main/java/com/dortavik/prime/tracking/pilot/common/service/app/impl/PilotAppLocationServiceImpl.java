/*
 * Turns a node id and node type into a LocationDTO for the pilot app. Hubs, client warehouses and
 * fuel pumps are read from their own repository or service, and any other type gets a placeholder.
 * Non-null results of getLocation are cached. updateMap fills a caller-owned map keyed "id-type"
 * through getLocation, and getCoordinatorDetails hands off to VehicleInternalService.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.impl;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.converter.app.NodeConverter;
import com.dortavik.prime.tracking.pilot.common.dto.ClientWareHouseCoordinatorDetailsDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.LocationDTO;
import com.dortavik.prime.tracking.pilot.common.enums.ClientWareHouseLocationAccuracy;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Client;
import com.dortavik.prime.tracking.pilot.common.model.mysql.ClientWarehouse;
import com.dortavik.prime.tracking.pilot.common.model.mysql.FuelPump;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.ClientMySqlRepository;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.ClientWarehouseMySqlRepository;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.HubRepository;
import com.dortavik.prime.tracking.pilot.common.service.FuelPumpService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleInternalService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppLocationService;

import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

@Service
public class PilotAppLocationServiceImpl implements PilotAppLocationService {

  @Autowired ClientWarehouseMySqlRepository clientWarehouseRepository;

  @Autowired ClientMySqlRepository clientRepository;

  @Autowired HubRepository hubRepository;

  @Autowired NodeConverter nodeConverter;

  @Autowired FuelPumpService fuelPumpService;

  @Autowired private VehicleInternalService vehicleInternalService;

  /**
   * The cache key is the method name plus both arguments. Null results are not cached, so a later
   * call with the same id and type queries again.
   */
  @Cacheable(
      value = "primeCache",
      key = "{#root.methodName, #nodeId, #nodeType}",
      unless = "#result == null")
  @Override
  public LocationDTO getLocation(Long nodeId, NodeType nodeType) {
    // A PITSTOP id is looked up as a Hub, and the resulting location is always navigable and
    // carries the hub's helpline number.
    if (null != nodeId && nodeType == NodeType.PITSTOP) {
      Optional<Hub> hub = hubRepository.findById(nodeId);
      LocationDTO locationDTO = hub.map(value -> nodeConverter.convert(value)).orElse(null);
      if (locationDTO != null) {
        locationDTO.setNavigate(true);
        // hub.get() cannot fail here, because a non-null DTO means the Optional was present and
        // the converter returned a value.
        locationDTO.setPseContactNo(hub.get().getHelpLineNumber());
      }
      return locationDTO;
    } else if (null != nodeId && nodeType == NodeType.CLIENT_WAREHOUSE) {

      // For a warehouse the converted name is replaced by the name of the client found by the
      // warehouse's client code.
      Optional<ClientWarehouse> cwh = clientWarehouseRepository.findById(nodeId);
      LocationDTO location = null;
      if (cwh.isPresent()) {
        location = nodeConverter.convert(cwh.get());
        Client client = clientRepository.findByCode(cwh.get().getClientCode());
        location.setName(client.getClientName());
        // Only PERFECT or MEDIUM location accuracy allows navigation; every other accuracy value
        // sets navigate to false.
        if (cwh.get()
                    .getLocationAccuracyNew()
                    .equals(ClientWareHouseLocationAccuracy.PERFECT)
                || cwh.get()
                    .getLocationAccuracyNew()
                    .equals(ClientWareHouseLocationAccuracy.MEDIUM)) {
          location.setNavigate(true);
        } else {
          location.setNavigate(false);
        }
      }
      // Stays null when no warehouse exists for the id.
      return location;
    } else if (null != nodeId && nodeType == NodeType.FUEL_PUMP) {
      // The fuel pump from FuelPumpService goes to the converter as is, with no navigate or name
      // changes made here.
      FuelPump fuelPump = fuelPumpService.getFuelPump(nodeId);
      return nodeConverter.convert(fuelPump);
    } else if (null != nodeId && nodeType != null) {
      // Any other non-null type gets a synthetic DTO with no coordinates lookup. For example, id
      // 42 gives a name of "42-" followed by the type's string form.
      LocationDTO locationDTO = new LocationDTO();
      locationDTO.setId(nodeId);
      locationDTO.setType(nodeType);
      locationDTO.setName(nodeId + "-" + nodeType);
      return locationDTO;
    } else {
      // Reached whenever nodeId or nodeType is null.
      return null;
    }
  }

  @Override
  public ClientWareHouseCoordinatorDetailsDto getCoordinatorDetails(Long vntId) {
    // A null vntId skips the lookup entirely.
    if (vntId != null) {
      ClientWareHouseCoordinatorDetailsDto coordinatorDetails =
          vehicleInternalService.getCwhCoordinatorDetails(vntId);
      if (coordinatorDetails != null) return coordinatorDetails;
    }
    // Never returns null: a null id or a null service result both yield an empty DTO.
    return new ClientWareHouseCoordinatorDetailsDto();
  }

  @Override
  public void updateMap(
      Long nodeId, NodeType nodeType, Map<String, LocationDTO> locationMap) {
    // The key uses the same "id-type" format as the synthetic names in getLocation. Only missing
    // keys are resolved, so existing entries are never overwritten, and a null location is not
    // stored, so it is looked up again on the next call.
    if (!locationMap.containsKey(nodeId + "-" + nodeType)) {
      LocationDTO locationDto = getLocation(nodeId, nodeType);
      if (null != locationDto) {
        locationMap.put(nodeId + "-" + nodeType, locationDto);
      }
    }
  }
}
