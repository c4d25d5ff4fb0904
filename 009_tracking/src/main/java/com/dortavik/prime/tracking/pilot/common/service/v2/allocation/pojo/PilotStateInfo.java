package com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo;

import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.enums.PilotState;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A pilot's state as derived from duties and activities: where the pilot is now and the node the
 * pilot can next be allocated from.
 */
@AllArgsConstructor
@Builder
@Getter
@Setter
@NoArgsConstructor
@ToString
public class PilotStateInfo {

  private PilotState pilotState;
  private NodeDto currentNodeDto;
  private NodeDto allocationNodeDto;
}
