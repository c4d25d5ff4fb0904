/*
 * Carries incentive turnaround data: a base record plus one SectionInfo per section, each pairing
 * start and end activity plan ids and nodes with actual timestamps, millisecond allowances,
 * distance and rate. Lombok generates accessors, builders and constructors; Jackson skips unknown
 * JSON properties instead of failing deserialization.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.prime.tracking.common.dto.NodeDto;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
@Builder
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class IncentiveTatDto extends ReferenceData {

    private static final Logger log = LoggerFactory.getLogger(IncentiveTatDto.class);

    private static final long serialVersionUID = 1654060144790L;

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    @ToString
    public static class SectionInfo implements Serializable {

        private static final long serialVersionUID = -2520767140019111230L;

        private Long startActivityPlanId;
        private Long endActivityPlanId;
        private NodeDto startNode;
        private NodeDto endNode;
        private DateTime actualStartTimestamp;
        private DateTime actualEndTimestamp;
        /**
         * Durations here are milliseconds held as boxed Longs, so an absent value stays null
         * rather than zero.
         */
        private Long expectedMedianTatInMillis;
        private Long allowedUnsInMillis;
        private Long allowedMaintenanceInMillis;
        private Long innerNodeDeductionInMillis;
        private Long unsInMillis;
        private Long distanceInMetres;
        private Float rate;
    }

    private IncentiveBaseDto baseDto;
    /**
     * Sections keep list order, and a null list stays distinct from an empty one.
     */
    private List<SectionInfo> sectionInfos;
}
