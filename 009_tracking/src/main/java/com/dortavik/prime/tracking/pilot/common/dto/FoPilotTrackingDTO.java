/*
 * Describes one pilot for fleet-owner tracking: identity and contact fields, parent and current
 * hub names, display state, Joda joining date and that pilot's trip details.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.dortavik.prime.tracking.pilot.common.enums.DisplayPilotState;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Setter
@Getter
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class FoPilotTrackingDTO {
    private Long pilotId;
    private String firstName;
    private String empCode;
    private String pilotPhoneNumber;
    private String parentHub;
    private String currentHub;


    private DisplayPilotState pilotState;
    private DateTime dateOfJoining;
    /**
     * Stays null after the no-args constructor, since nothing here defaults it to an empty list.
     */
    private List<TripDetailsDTO> tripDetailsDTOS;
}
