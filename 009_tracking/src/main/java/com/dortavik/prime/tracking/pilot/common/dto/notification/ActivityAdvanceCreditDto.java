/*
 * Adds an activity's start and end nodes and its vehicle number to the inherited advance credit
 * fields. getDisplayName looks up both nodes' names through nodeService, so that service must be
 * set before the name is read. Jackson skips both the service and the derived name.
 */
package com.dortavik.prime.tracking.pilot.common.dto.notification;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.service.PrimeNodeService;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Builder
@Getter
@Setter
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ActivityAdvanceCreditDto extends BaseAdvanceCreditDto {
    private Long activityId;
    private NodeDto startNodeDto;
    private NodeDto endNodeDto;
    private String vehicleNumber;

    @JsonIgnore
    private PrimeNodeService nodeService;

    @JsonIgnore
    public String getDisplayName() {

        // Returns null unless both nodes are present. Otherwise a missing name on either side
        // becomes an empty string, so a missing start name and an end name of "B" give "-B".
        if (null != startNodeDto && null != endNodeDto) {

            String startDisplayName =
                    getNodeService().getDisplayStringFromTypeAndId(startNodeDto.getNodeType(), startNodeDto.getNodeId());

            String endDisplayName =
                    getNodeService().getDisplayStringFromTypeAndId(endNodeDto.getNodeType(), endNodeDto.getNodeId());

            return ((startDisplayName != null) ?
                    startDisplayName.concat("-").concat(((endDisplayName != null) ? endDisplayName : "")) :
                    "".concat("-").concat(((endDisplayName != null) ? endDisplayName : "")));
        } else {
            return null;
        }
    }
}
