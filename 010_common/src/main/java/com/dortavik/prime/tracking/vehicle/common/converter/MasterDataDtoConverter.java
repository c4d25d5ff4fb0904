/*
 * Static conversion of master-data entities (hubs, client warehouses, fuel pumps) into their older
 * DTO forms, one item at a time or list by list. Hubs and warehouses are copied by matching bean
 * properties, and fuel pumps are built field by field. The list methods call the single-item
 * methods in input order.
 */
package com.dortavik.prime.tracking.vehicle.common.converter;

import com.dortavik.prime.tracking.pilot.common.model.mysql.ClientWarehouse;
import com.dortavik.prime.tracking.pilot.common.model.mysql.FuelPump;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.vehicle.common.dto.OldCwhDto;
import com.dortavik.prime.tracking.vehicle.common.dto.OldFuelPumpDto;
import com.dortavik.prime.tracking.vehicle.common.dto.OldPitstopDto;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.BeanUtils;

@Slf4j
public class MasterDataDtoConverter {

  public static OldPitstopDto convertToOldPitstopDto(Hub hub) {
    OldPitstopDto oldPitstopDto = new OldPitstopDto();
    // BeanUtils copies only properties whose names and types match on both sides; any other target
    // field keeps its default.
    BeanUtils.copyProperties(hub, oldPitstopDto);
    return oldPitstopDto;
  }

  public static OldCwhDto convertToOldCwhDto(ClientWarehouse clientWarehouse) {
    OldCwhDto oldCwhDto = new OldCwhDto();
    BeanUtils.copyProperties(clientWarehouse, oldCwhDto);
    return oldCwhDto;
  }

  public static OldFuelPumpDto convertToOldFuelPumpDto(FuelPump fuelPump) {
    return OldFuelPumpDto.builder()
        .id(fuelPump.getId())
        .pumpCode(fuelPump.getPumpCode())
        .address(fuelPump.getAddress())
        .latitude(fuelPump.getCoordinate().getY())
        .longitude(fuelPump.getCoordinate().getX())
        .paymentMode(fuelPump.getPaymentMode())
        .responsiblePitstopId(fuelPump.getResponsiblePitstopId())
        .vendorName(fuelPump.getVendorName())
        .build();
  }

  /**
   * One DTO is made per hub, in input order; a null list throws NullPointerException and an empty
   * list gives an empty result.
   */
  public static List<OldPitstopDto> convertToOldPitstopDto(List<Hub> hubs) {
    List<OldPitstopDto> oldPitstopDtos = new ArrayList<>();
    hubs.forEach(hub -> oldPitstopDtos.add(convertToOldPitstopDto(hub)));
    return oldPitstopDtos;
  }

  public static List<OldCwhDto> convertToOldCwhDto(List<ClientWarehouse> clientWarehouses) {
    List<OldCwhDto> oldCwhDtos = new ArrayList<>();
    clientWarehouses.forEach(cwh -> oldCwhDtos.add(convertToOldCwhDto(cwh)));
    return oldCwhDtos;
  }

  public static List<OldFuelPumpDto> convertToOldFuelPumpDto(List<FuelPump> fuelPumps) {
    List<OldFuelPumpDto> oldFuelPumpList = new ArrayList<>();
    fuelPumps.forEach(fuelPump -> oldFuelPumpList.add(convertToOldFuelPumpDto(fuelPump)));
    return oldFuelPumpList;
  }

}
