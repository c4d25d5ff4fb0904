/*
 * Carries pilot feedback context: pilot id, code, name and contact, a vntId, and start and end
 * values. Lombok adds accessors and both constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class PilotFeedbackDto {
    /**
     * Lombok derives getPilotid() and setPilotid() from this lowercase name.
     */
    private Long pilotid;
    private Long vntId;
    private String pilotCode;
    private String pilotName;
    private String pilotContact;
    private String startPs;
    private String endPs;


}
