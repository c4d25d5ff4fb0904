/*
 * Declares reading a pilot changeover historical stat for a node by stat type and level,
 * generating stats either without arguments or for a single node, and getting a node's
 * unavailability cap for a date.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.enums.ChangeoverStatType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.leave.PilotChangeoverHistoricalStat;

import org.joda.time.LocalDate;

public interface ChangeoverHistoricalStatService {

  PilotChangeoverHistoricalStat getStat(NodeDto currentNode, ChangeoverStatType statType, int level);

  void generate();

  void generate(NodeDto node);

  double getUnavailabilityCap(NodeDto currentNode, LocalDate date);

}
