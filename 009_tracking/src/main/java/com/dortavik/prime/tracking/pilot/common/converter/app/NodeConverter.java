/*
 * Maps three kinds of node (client warehouses, hubs and fuel pumps) onto a shared LocationDTO and
 * tags each with its NodeType. The hub and fuel pump versions start from a LocationDTO constructor
 * that takes the entity, then override type, name and code. Each overload returns null for null
 * input.
 */
package com.dortavik.prime.tracking.pilot.common.converter.app;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.dto.app.LocationDTO;
import com.dortavik.prime.tracking.pilot.common.model.mysql.ClientWarehouse;
import com.dortavik.prime.tracking.pilot.common.model.mysql.FuelPump;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;

import org.springframework.stereotype.Component;

@Component
public class NodeConverter {

  /**
   * The warehouse is built from an empty DTO, so its code comes from the client code and its name
   * is never set.
   */
  public LocationDTO convert(ClientWarehouse cwh) {
    if (null == cwh) {
      return null;
    }

    LocationDTO dto = new LocationDTO();
    dto.setId(cwh.getId());
    dto.setType(NodeType.CLIENT_WAREHOUSE);
    dto.setCode(cwh.getClientCode());
    dto.setLatitude(cwh.getLatitude());
    dto.setLongitude(cwh.getLongitude());
    dto.setAddress(cwh.getAddress());
    return dto;
  }

  /**
   * A hub is typed PITSTOP, and its code fills both the name and the code. Its contact number
   * comes from the helpline number.
   */
  public LocationDTO convert(Hub hub) {
    if (null == hub) {
      return null;
    }

    LocationDTO dto = new LocationDTO(hub);
    dto.setType(NodeType.PITSTOP);
    dto.setName(hub.getCode());
    dto.setCode(hub.getCode());
    dto.setContactNo(hub.getHelpLineNumber());
    return dto;
  }

  public LocationDTO convert(FuelPump fuelPump) {
    if (null == fuelPump) {
      return null;
    }

    LocationDTO dto = new LocationDTO(fuelPump);
    dto.setType(NodeType.FUEL_PUMP);
    dto.setName(fuelPump.getVendorName());
    dto.setCode(fuelPump.getPumpCode());

    // The coordinate's Y becomes latitude and its X becomes longitude. With no coordinate, both
    // keep whatever the LocationDTO(fuelPump) constructor set.
    if (null != fuelPump.getCoordinate()) {
      dto.setLatitude(fuelPump.getCoordinate().getY());
      dto.setLongitude(fuelPump.getCoordinate().getX());
    }

    dto.setAddress(fuelPump.getAddress());
    return dto;
  }
}
