/*
 * Groups a vehicle asset handover request: handover id, the two users, vehicle number, current and
 * next node, and an item map.
 */
package com.dortavik.prime.tracking.pilot.common.dto.handover;

import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.UserDto;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.Map;

/**
 * No empty constructor is generated, so instances come from the builder or the all-arguments
 * constructor.
 */
@AllArgsConstructor
@ToString
@Builder
@Setter
@Getter
public class VehicleAssetRequestDto {
    private Long handoverId;

    private UserDto fromUser;

    private UserDto toUser;

    private String vehicleNumber;

    private NodeDto currentNode;

    private NodeDto nextNode;

    private Map<String, String> items;
}
