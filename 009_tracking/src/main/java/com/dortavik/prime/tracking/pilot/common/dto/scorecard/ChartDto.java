/*
 * Holds a chart's title, y-axis label, and its labels and data as separate lists. Nothing here
 * checks that the two lists have equal length.
 */
package com.dortavik.prime.tracking.pilot.common.dto.scorecard;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Setter
@Getter
@AllArgsConstructor
@NoArgsConstructor
public class ChartDto {

  List<String> labels;

  List<Long> data;

  String yLabel;

  String title;

}
