/*
 * Declares two operations: computing benchmarks over a start-to-end timestamp range, and reading
 * them for the section between two node ids as a map from a string metric to its
 * VariableThreshold.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.enums.MeasuredEntityType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.VariableThreshold;

import java.util.List;
import java.util.Map;

/**
 * The variable threshold service, implemented by VariableThresholdServiceImpl.
 */
public interface VariableThresholdService {
  void computeBenchMarkForDuration(Long startTimestamp, Long endTimestamp);
  Map<String, VariableThreshold> getMeasuringMetricToBenchMarkMapBySection(Long startNodeId, Long endNodeId, List<MeasuredEntityType> measuredEntityTypes);
}
