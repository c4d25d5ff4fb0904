/*
 * Holds one scorecard metric with a pilot value and a hub value. Each value has its own display
 * string and performance band, alongside weightage text, categories and exception lists.
 */
package com.dortavik.prime.tracking.pilot.common.dto.scorecard;

import com.dortavik.prime.tracking.pilot.common.enums.scorecard.MetricName;
import com.dortavik.prime.tracking.pilot.common.enums.scorecard.PerformanceBand;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.List;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class MetricsDto {

    MetricName metricName;
    Double pseValue;
    Double hubValue;
    String pseScoreDisplay;
    String hubScoreDisplay;
    String displayName;
    String weightage;
    String weightageText;
    PerformanceBand performanceBand;
    PerformanceBand hubPerformance;
    List<String> categoriesForPerformance;
    List<String> exceptions;

    /**
     * Sets only the metric and its two raw values. Every display, weightage, band and list field
     * stays null until the caller sets it.
     */
    public MetricsDto(MetricName metricName, Double pseValue, Double hubValue){
        this.metricName = metricName;
        this.pseValue = pseValue;
        this.hubValue = hubValue;
    }
}
