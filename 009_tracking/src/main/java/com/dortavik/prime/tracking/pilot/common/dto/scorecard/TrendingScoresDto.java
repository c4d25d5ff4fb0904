/*
 * Bundles top performers as string pairs with the names of top pit stops. It has no empty
 * constructor, so both lists must be given to build it.
 */
package com.dortavik.prime.tracking.pilot.common.dto.scorecard;

import com.dortavik.prime.tracking.pilot.common.util.Pair;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
public class TrendingScoresDto {
  List<Pair<String,String>> topPerformers;
  List<String> topPerformingPitstops;
}
