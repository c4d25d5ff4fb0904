/*
 * Extends the leave DTO with a list of actionable leave types. The copying constructor fills every
 * inherited field from an existing PilotLeaveDto, and actionableTypes stays null until it is set.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.dortavik.prime.tracking.pilot.common.enums.LeaveActionableType;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.BeanUtils;

@Slf4j
@ToString(callSuper = true)
@Getter
@Setter
public class PilotLeaveAppDto extends PilotLeaveDto{

    private List<LeaveActionableType> actionableTypes;

    public PilotLeaveAppDto(PilotLeaveDto pilotLeaveDto) {
        // BeanUtils copies through matching getter and setter pairs, so inherited fields with both
        // accessors are copied.
        BeanUtils.copyProperties(pilotLeaveDto, this);
    }
    public PilotLeaveAppDto() {
    }
}
