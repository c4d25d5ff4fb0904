/*
 * Holds an ACTIVITY_WAIT interval: the node where the wait happens, a detention type, and a
 * noActivity flag. The flag is a primitive that defaults to false and is exposed as isNoActivity.
 */
package com.dortavik.prime.tracking.pilot.common.dto.continuum;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.enums.DetentionType;
import com.dortavik.prime.tracking.pilot.common.enums.continuum.PCIntervalType;

import lombok.Data;

@Data
public class ActivityWaitInterval extends AbstractInterval {

  private static final long serialVersionUID = 1L;
  private Long nodeId;
  private NodeType nodeType;

  private boolean noActivity;
  private DetentionType detentionType;

  @Override
  public PCIntervalType getIntervalType() {
    return PCIntervalType.ACTIVITY_WAIT;
  }
}
