/*
 * Holds one node's arrival and departure times with its id, type, waiting time and hold flag,
 * built field by field or from any IPrimeNode plus an ETA and ETD. The static helpers read only
 * the last list element, so callers get the final node's times, or null for a null or empty list.
 */
package com.dortavik.prime.tracking.pilot.common.dto.eta;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.interfaces.IPrimeNode;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;
import org.springframework.util.CollectionUtils;

@AllArgsConstructor
@Builder
@NoArgsConstructor
@Getter
@Setter
@ToString
public class NewEtaDTO implements IPrimeNode {

  private Long nodeId;

  private NodeType nodeType;

  private DateTime nodeEta;

  private DateTime nodeEtd;

  private Long waitingTime;

  private Boolean isNodeHold;

  public NewEtaDTO(IPrimeNode node, DateTime eta, DateTime etd) {
    this.nodeEta = eta;
    this.nodeEtd = etd;
    this.nodeId = node.getNodeId();
    this.nodeType = node.getNodeType();
    // Waiting time is ETD minus ETA in milliseconds. For example, ETA 10:00 and ETD 10:30 give
    // 1800000; it is 0 when either time is null.
    this.waitingTime = eta == null || etd == null ? 0 : etd.getMillis() - eta.getMillis();
  }

  public static DateTime getEta(List<NewEtaDTO> newEtaDTOList) {
    DateTime eta = null;
    if (!CollectionUtils.isEmpty(newEtaDTOList)) {
      eta = newEtaDTOList.get(newEtaDTOList.size() - 1).getNodeEta();
    }
    return eta;
  }

  public static DateTime getEtd(List<NewEtaDTO> newEtaDTOList) {
    DateTime etd = null;
    if (!CollectionUtils.isEmpty(newEtaDTOList)) {
      etd = newEtaDTOList.get(newEtaDTOList.size() - 1).getNodeEtd();
    }
    return etd;
  }
}
