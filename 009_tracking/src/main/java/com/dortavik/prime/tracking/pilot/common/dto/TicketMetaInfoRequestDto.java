/*
 * Request parameters: generator ids, a generator key and the metadata field names to fetch, built
 * with the Lombok builder.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TicketMetaInfoRequestDto {

    private List<Long> generatorIds;

    private String generatorKey;

    private List<String> metaDataFields;
}
