/*
 * Snapshot of a pilot: its PilotState, parent node, the time and node it is allocated until, and
 * its leaves.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.enums.PilotState;
import com.dortavik.prime.tracking.pilot.common.model.mysql.leave.PilotLeave;

import java.util.Comparator;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@ToString
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class PilotStateDTO implements Cloneable {

  Long id;
  DateTime allocatedTillTime;
  NodeDto parentNode;
  NodeDto allocatedTillNode;
  PilotState pilotState;
  List<PilotLeave> leaves;

  @Override
  public PilotStateDTO clone() throws CloneNotSupportedException {
    return (PilotStateDTO) super.clone();
  }

  /**
   * Sorts the given list in place, earliest allocatedTillTime first. A null time makes the
   * comparator throw NullPointerException.
   */
  public static void sortPilotStateDTOByAllocatedTillTime(List<PilotStateDTO> pilotStateDTOList) {
    pilotStateDTOList.sort(Comparator.comparing(PilotStateDTO::getAllocatedTillTime));
  }
}
