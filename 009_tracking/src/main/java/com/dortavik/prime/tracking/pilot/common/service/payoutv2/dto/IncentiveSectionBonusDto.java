/*
 * Holds a section incentive bonus as a Jackson-readable value: a base rate, a maximum value and
 * trip entries, each pairing a start node and an end node with its own rate; unknown JSON
 * properties are skipped.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto;

import com.dortavik.prime.tracking.common.dto.NodeDto;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@Getter
@Setter
@Slf4j
@Builder
@EqualsAndHashCode(callSuper = true)
@ToString
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class IncentiveSectionBonusDto extends ReferenceData {
    private static final long serialVersionUID = 1654060144788L;

    private Float baseRate;

    private Float maxValue;

    private List<SectionTripInfo> tripInfos;

    private Boolean doneMtrfDuty = Boolean.FALSE;

    @Getter
    @Setter
    @Builder
    @EqualsAndHashCode
    @ToString
    @AllArgsConstructor
    @NoArgsConstructor
    public static class SectionTripInfo implements Serializable {

        private static final long serialVersionUID = 1654060144789L;

        private NodeDto startNode;

        private NodeDto endNode;

        private Double rate;
    }
}
