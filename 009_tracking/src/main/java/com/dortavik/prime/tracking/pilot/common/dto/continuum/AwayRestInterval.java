/*
 * Holds an AWAY_REST interval, recording the node and node type where the rest happens. Equality
 * covers only those two fields.
 */
package com.dortavik.prime.tracking.pilot.common.dto.continuum;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.enums.continuum.PCIntervalType;

import lombok.Data;

@Data
public class AwayRestInterval extends AbstractInterval {

  private static final long serialVersionUID = 1L;
  private Long nodeId;
  private NodeType nodeType;

  @Override
  public PCIntervalType getIntervalType() {
    return PCIntervalType.AWAY_REST;
  }
}
