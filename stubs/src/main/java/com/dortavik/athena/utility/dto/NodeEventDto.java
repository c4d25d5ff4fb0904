// Stand-in for the maker's athena utility library: a node in/out/stop event of a vehicle, as returned by the GPS service (only the members this project calls).
package com.dortavik.athena.utility.dto;

import com.dortavik.athena.utility.enums.NodeEventStatus;
import com.dortavik.athena.utility.enums.NodeEventType;
import com.dortavik.athena.utility.enums.NodeType;
import java.io.Serializable;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.joda.time.DateTime;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class NodeEventDto implements Serializable {

  private static final long serialVersionUID = 1L;

  private String sourceId;
  private Long referenceId;
  private NodeType nodeType;
  private NodeEventType nodeEventType;
  private NodeEventStatus nodeEventStatus;
  private DateTime nodeInAt;
  private DateTime nodeOutAt;
  private DateTime startedAt;
  private DateTime stoppedAt;
}
