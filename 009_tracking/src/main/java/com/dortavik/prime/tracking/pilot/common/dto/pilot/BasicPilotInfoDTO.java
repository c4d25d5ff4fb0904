/*
 * Extends PilotDto with a pilot's derived state and four Boolean flags, and adds static helpers
 * that order pilots by next available timestamp. Jackson ignores unknown JSON properties when
 * reading this type.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pilot;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotDerivedState;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;

import java.beans.ConstructorProperties;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Getter
@Setter
@ToString(callSuper = true)
@JsonIgnoreProperties(ignoreUnknown = true)
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({ "currentState", "drivingPilot",
    "autoAllocated", "hasActiveCashTracking", "isFrozenPilot" })))
@NoArgsConstructor
public class BasicPilotInfoDTO extends PilotDto {

  protected PilotDerivedState currentState;
  // A FALSE default applies to the no-arg and User constructors. The all-args constructor
  // overwrites it with whatever is passed, null included.
  protected Boolean drivingPilot = Boolean.FALSE;
  protected Boolean autoAllocated = Boolean.FALSE;
  protected Boolean hasActiveCashTracking = Boolean.FALSE;
  protected Boolean isFrozenPilot = Boolean.FALSE;


  // Fills the inherited fields through updateFromUser first, then sets role and driving flag. A
  // null isDrivingPilot replaces the FALSE default.
  public BasicPilotInfoDTO(User pilotUser, PilotRole pilotRole, Boolean isDrivingPilot) {
    super();
    this.updateFromUser(pilotUser);
    this.pilotRole = pilotRole;
    this.drivingPilot = isDrivingPilot;
  }

  /**
   * Earliest next available timestamp first; pilots without one go last.
   */
  public static List<BasicPilotInfoDTO> sortBasicPilotInfoDTOByNextAvailableTimestamp(
      List<BasicPilotInfoDTO> pilots) {
    // Returns a new list and leaves the input order untouched. For example, 10:00, null, 09:00
    // becomes 09:00, 10:00, null.
    return pilots.stream().sorted(Comparator.comparing(BasicPilotInfoDTO::getNextAvailableTimeStamp,
        Comparator.nullsLast(Comparator.naturalOrder()))).collect(Collectors.toList());
  }

  /**
   * Latest next available timestamp first; pilots without one go last.
   */
  public static List<BasicPilotInfoDTO> sortBasicPilotInfoDTOByNextAvailableTimestampDescending(
      List<BasicPilotInfoDTO> pilots) {
    // Only non-null timestamps are reversed and nulls still come last. For example, 10:00, null,
    // 09:00 becomes 10:00, 09:00, null.
    return pilots.stream().sorted(Comparator.comparing(BasicPilotInfoDTO::getNextAvailableTimeStamp,
        Comparator.nullsLast(Comparator.<DateTime>reverseOrder()))).collect(Collectors.toList());
  }
}
