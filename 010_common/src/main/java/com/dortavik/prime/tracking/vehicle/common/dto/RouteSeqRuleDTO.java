/*
 * Holds one sequence rule: an id, a priority, a search node list, a replacement node list, trip
 * parameters and a description.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class RouteSeqRuleDTO {

    /**
     * The all-field constructor takes its arguments in this declaration order.
     */
    private Long id;
    private Integer priority;
    private List<SearchSeqNodeDTO> searchSeq;
    private List<ReplaceSeqNodeDTO> replaceSeq;
    private RouteSeqTripParamDto tripParams;
    private String description;

}
