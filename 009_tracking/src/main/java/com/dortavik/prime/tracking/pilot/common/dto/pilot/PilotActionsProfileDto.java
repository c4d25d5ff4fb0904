/*
 * Extends BasicPilotInfoDTO with a pilot's nodes, action state, state text, reporting time,
 * actionable and freeze flags and a duty id. Its three converting constructors each copy identity
 * fields from a different source type. None of them sets the seven fields declared here, so those
 * stay null until a setter fills them.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pilot;

import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotActionState;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.DateTime;

/**
 * Contains the {@code nodes} of the Pilot,
 * along with its {@code pilotState} and expected reporting time.
 */
@Getter
@Setter
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({ "nodes", "pilotActionState",
    "pilotState", "pilotReportingTime", "isActionable", "pilotFreeze", "dutyId" })))
@NoArgsConstructor
public class PilotActionsProfileDto extends BasicPilotInfoDTO {

  private List<NodeDto> nodes;
  private PilotActionState pilotActionState;
  private String pilotState;
  private DateTime pilotReportingTime;
  private Boolean isActionable;
  private Boolean pilotFreeze;
  private Long dutyId;

  // Copies identity, timestamps, arrival details, current state, role and driving flag.
  // autoAllocated, hasActiveCashTracking and isFrozenPilot are not copied, so they keep their
  // FALSE defaults.
  public PilotActionsProfileDto(BasicPilotInfoDTO n) {
    this.setId(n.getId());
    this.setFirstName(n.getFirstName());
    this.setLastName(n.getLastName());
    this.setEmpCode(n.getEmpCode());
    this.setContactNo(n.getContactNo());
    this.setParentHub(n.getParentHub());
    this.setAvailableSinceTimeStamp(n.getAvailableSinceTimeStamp());
    this.setNotAcceptedSinceTimeStamp(n.getNotAcceptedSinceTimeStamp());
    this.setNextAvailableTimeStamp(n.getNextAvailableTimeStamp());
    this.setArrivingInTimeStamp(n.getArrivingInTimeStamp());
    this.setArrivingFrom(n.getArrivingFrom());
    this.setCurrentState(n.getCurrentState());
    this.setPilotRole(n.getPilotRole());
    this.setDrivingPilot(n.getDrivingPilot());
  }

  // Copies only identity, contact and parent hub, so the timestamps, currentState and pilotRole
  // stay null.
  public PilotActionsProfileDto(UserDto userDto) {
    this.setId(userDto.getId());
    this.setFirstName(userDto.getFirstName());
    this.setLastName(userDto.getLastName());
    this.setEmpCode(userDto.getEmpCode());
    this.setContactNo(userDto.getContactNo());
    this.setParentHub(userDto.getParentHub());
  }

  // The parent hub is taken from the user's current location, because User is read through
  // getCurrentLocation here.
  public PilotActionsProfileDto(User user) {
    this.setId(user.getId());
    this.setFirstName(user.getFirstName());
    this.setLastName(user.getLastName());
    this.setLastName(user.getLastName());
    this.setEmpCode(user.getEmpCode());
    this.setContactNo(user.getContactNo());
    this.setParentHub(user.getCurrentLocation());
  }
}
