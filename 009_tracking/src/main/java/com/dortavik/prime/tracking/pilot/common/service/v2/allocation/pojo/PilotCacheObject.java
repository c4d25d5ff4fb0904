package com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo;

import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.enums.PilotState;
import com.dortavik.prime.tracking.pilot.common.enums.erp.OnBoardingType;
import java.io.Serializable;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.joda.time.DateTime;

/**
 * Cached view of one pilot for allocation: home node, where the pilot is and can next be allocated
 * from, and when. Compared by value, so the pool cache can tell whether a refresh changed anything.
 */
@AllArgsConstructor
@Builder
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode
@ToString
public class PilotCacheObject implements Serializable {

  private static final long serialVersionUID = 1L;

  private Long pilotId;
  private NodeDto homeNode;
  /** Next time the pilot is available (after rest, leave or the current duty). */
  private DateTime nextAvailableTimestamp;
  /** Time the pilot is available at the current node. */
  private DateTime initialNAT;
  private PilotState pilotState;
  private NodeDto currentNodeDto;
  private NodeDto allocationNodeDto;
  private OnBoardingType onBoardingType;
  private Boolean isTemp;
  /** Whether the pilot's recent penalties still allow allocation. */
  private Boolean activePriorityRank;
  private String vendorCode;
  private Boolean isPrimary;
}
