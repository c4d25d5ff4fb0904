/*
 * Builds the dashboard rows for the session vendor's active pilots by joining three lookups keyed
 * by pilot id: user details, the in-progress vehicle mapping and the unavailability that holds
 * right now. getAllPilotsForVendor loads each source once for the whole pilot id list and turns
 * each into a map. buildPilotDashboardDTOs then walks the pilot ids and fills one row per pilot
 * from those maps. A pilot with no unavailability record is shown as available. The next available
 * time is filled in only for pilots shown as unavailable.
 */
package com.dortavik.prime.tracking.pilot.common.service.primePro.impl;

import com.dortavik.prime.tracking.pilot.common.dto.PilotDashboardDTO;
import com.dortavik.prime.tracking.pilot.common.dto.PilotVehicleUnavailabilityDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotUnavailabilityDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.VehicleUnavailabilityDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.UserDto;
import com.dortavik.prime.tracking.pilot.common.enums.Availability;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotVehicleMapping;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.primePro.PilotDashboardService;
import com.dortavik.prime.tracking.pilot.common.service.primePro.PilotVehicleMappingService;
import com.dortavik.prime.tracking.pilot.common.service.primePro.PilotVehicleUnavailabilityService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Slf4j
@Service
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class PilotDashboardServiceImpl implements PilotDashboardService {

  private final PilotVehicleUnavailabilityService pilotVehicleUnavailabilityService;
  private final UserService userService;
  private final PilotVehicleMappingService pilotVehicleMappingService;

  /**
   * fetch active pilots for the session vendor
   * get vehicle mapping for all pilots
   * get current unavailability for all pilots
   * merge data into PilotDashboardDTO
   */
  @Override
  public List<PilotDashboardDTO> getAllPilotsForVendor() {
    List<UserDto> userDtoList = userService.findActivePilotsBySessionVendorCode();
    // Keys users by id so each later lookup is a map hit; the key set also becomes the list of
    // pilot ids used for every other query.
    Map<Long, UserDto> pilotIdTOUserDtoMap = userDtoList.stream()
        .collect(Collectors.toMap(UserDto::getId, Function.identity()));

    List<Long> pilotIdList = new ArrayList<>(pilotIdTOUserDtoMap.keySet());
    Map<String, PilotVehicleMapping> pilotVehicleMappingMap = pilotVehicleMappingService
        .getInProgressPilotVehicleMappingForPilotIds(pilotIdList);

    // Inverts the vehicle-keyed mapping so rows can look up a vehicle by pilot id; if two vehicles
    // map to one pilot, the one iterated last wins.
    Map<Long, String> pilotIdToVehicleNumberMap = new HashMap<>();
    for (String vehicleNumber : pilotVehicleMappingMap.keySet()) {
      pilotIdToVehicleNumberMap
          .put(pilotVehicleMappingMap.get(vehicleNumber).getPilotId(), vehicleNumber);
    }

    List<PilotVehicleUnavailabilityDto> unavailabilityDtos = pilotVehicleUnavailabilityService
        .getUnavailabilityForPilotListOnCurrentTimestamp(pilotIdList);
    Map<Long, PilotVehicleUnavailabilityDto> pilotIdToUnavailabilityMap = buildPilotIdToUnavailabilityMap(
        unavailabilityDtos);

    // The order of rows follows pilotIdList, which is the key order of the user map.
    return buildPilotDashboardDTOs(pilotIdList, pilotIdTOUserDtoMap, pilotIdToVehicleNumberMap,
        pilotIdToUnavailabilityMap);
  }

  private List<PilotDashboardDTO> buildPilotDashboardDTOs(List<Long> pilotIdList,
      Map<Long, UserDto> pilotIdTOUserDtoMap, Map<Long, String> pilotIdToVehicleNumberMap,
      Map<Long, PilotVehicleUnavailabilityDto> pilotIdToUnavailabilityMap) {

    List<PilotDashboardDTO> pilotDashboardDTOS = new ArrayList<>();
    for (Long pilotId : pilotIdList) {
      // Never null here, because every pilot id came from this map's own key set.
      UserDto userDto = pilotIdTOUserDtoMap.get(pilotId);
      log.info("pilotId {}", pilotId);
      PilotVehicleUnavailabilityDto pilotVehicleUnavailabilityDto = pilotIdToUnavailabilityMap
          .get(pilotId);

      PilotDashboardDTO pilotDashboardDTO = new PilotDashboardDTO();
      pilotDashboardDTO.setPilotId(pilotId);
      // A missing or empty last name gives just the first name, so no trailing space is added,
      // e.g. "Asha" rather than "Asha ".
      if (StringUtils.isEmpty(userDto.getLastName())) {
        pilotDashboardDTO.setPilotName(userDto.getFirstName());
      } else {
        pilotDashboardDTO.setPilotName(userDto.getFirstName() + " " + userDto.getLastName());
      }
      pilotDashboardDTO.setPilotCode(userDto.getEmpCode());
      pilotDashboardDTO.setPhoneNumber(userDto.getContactNo());
      pilotDashboardDTO.setVehicleNumber(pilotIdToVehicleNumberMap.get(pilotId));

      // Vehicle availability is set only when an unavailability record exists; otherwise it is
      // left unset and only the pilot is marked available.
      if (pilotVehicleUnavailabilityDto != null) {
        pilotDashboardDTO.setVehicleAvailability(convertAvailabilityBooleanToEnum(
            isVehicleAvailable(pilotVehicleUnavailabilityDto.getVehicleUnavailabilityDto())));
        pilotDashboardDTO.setPilotAvailability(convertAvailabilityBooleanToEnum(
            isPilotAvailable(pilotVehicleUnavailabilityDto.getPilotUnavailabilityDto())));
      } else {
        pilotDashboardDTO.setPilotAvailability(Availability.AVAILABLE);
      }

      // UNAVAILABLE can only come from the branch above, so the unavailability record and its
      // pilot part are non-null when this reads the end time.
      if (pilotDashboardDTO.getPilotAvailability() == Availability.UNAVAILABLE) {
        pilotDashboardDTO.setNextAvailableTime(
            pilotVehicleUnavailabilityDto.getPilotUnavailabilityDto().getEndTime());
      }
      pilotDashboardDTOS.add(pilotDashboardDTO);
    }
    return pilotDashboardDTOS;
  }

  /**
   * A pilot part that is missing, or present with no id, counts as available, since there is no
   * stored unavailability behind it.
   */
  private boolean isPilotAvailable(PilotUnavailabilityDto pilotUnavailabilityDto) {
    return pilotUnavailabilityDto == null || pilotUnavailabilityDto.getId() == null;
  }

  private boolean isVehicleAvailable(VehicleUnavailabilityDto vehicleUnavailabilityDto) {
    return vehicleUnavailabilityDto == null || vehicleUnavailabilityDto.getId() == null;
  }

  private Availability convertAvailabilityBooleanToEnum(boolean isAvailable) {
    return isAvailable ? Availability.AVAILABLE : Availability.UNAVAILABLE;
  }

  private Map<Long, PilotVehicleUnavailabilityDto> buildPilotIdToUnavailabilityMap(
      List<PilotVehicleUnavailabilityDto> pilotVehicleUnavailabilityDtos) {
    // A null or empty list gives an empty map, so every pilot then falls to the "available" branch
    // when rows are built.
    if (CollectionUtils.isEmpty(pilotVehicleUnavailabilityDtos)) {
      return Collections.emptyMap();
    }
    // Each entry is keyed by its pilot part's pilot id, so entries without a pilot part are
    // skipped. Two entries for one pilot make toMap throw IllegalStateException.
    return pilotVehicleUnavailabilityDtos.stream()
        .filter(pilotVehicleUnavailabilityDto -> pilotVehicleUnavailabilityDto
            .getPilotUnavailabilityDto() != null)
        .collect(Collectors
        .toMap(pilotVehicleUnavailabilityDto -> pilotVehicleUnavailabilityDto
            .getPilotUnavailabilityDto().getPilotId(), Function.identity()));
  }
}
