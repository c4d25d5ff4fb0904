/*
 * Turns a LastActivityCustomDTO into a LastActivityDTO by unboxing each numeric id to a long and
 * parsing the node type strings into NodeType constants. A null input gives null.
 */
package com.dortavik.prime.tracking.pilot.common.converter.app;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.dto.app.LastActivityCustomDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.LastActivityDTO;

public final class LastActivityConvertor {
  
  public static LastActivityDTO convertFrom(LastActivityCustomDTO lastActivityCustomDTO) {
    
    if (null == lastActivityCustomDTO) {
      return null;
    }
    
    LastActivityDTO lastActivityDTO = new LastActivityDTO();
    // Calling longValue on an id getter that returns null throws a NullPointerException, so every
    // id must be present.
    lastActivityDTO.setActivityId(lastActivityCustomDTO.getActivityId().longValue());
    lastActivityDTO.setPilotId(lastActivityCustomDTO.getPilotId().longValue());
    lastActivityDTO.setPilotName(lastActivityCustomDTO.getPilotName());
    // Enum.valueOf needs the exact constant name. An unknown string throws
    // IllegalArgumentException and a null string throws NullPointerException.
    lastActivityDTO.setStartNodeType(NodeType.valueOf(lastActivityCustomDTO.getStartNodeType()));
    lastActivityDTO.setStartNodeId(lastActivityCustomDTO.getStartNodeId().longValue());
    lastActivityDTO.setEndNodeType(NodeType.valueOf(lastActivityCustomDTO.getEndNodeType()));
    lastActivityDTO.setEndNodeId(lastActivityCustomDTO.getEndNodeId().longValue());
    
    return lastActivityDTO;
  }
  
  
}
