/*
 * Ticket query criteria: type, generator key and ids, metadata key-to-values map, and stage and
 * state lists.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class TicketDataFilterDto {

    private String ticketType;
    private String generatorTicketKey;
    /**
     * These ids are Long values, while BaseTicketDto holds generatorTicketId as a String.
     */
    private List<Long> generatorTicketIds;
    private Map<String, List<String>> metadataFilter;
    private List<String> ticketStages;
    private List<String> ticketStates;

}
