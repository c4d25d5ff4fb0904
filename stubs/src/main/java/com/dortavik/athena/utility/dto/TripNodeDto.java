// Stand-in for the maker's athena utility library: the next node of a vehicle on its trip (only the members this project calls).
package com.dortavik.athena.utility.dto;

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
public class TripNodeDto implements Serializable {

  private static final long serialVersionUID = 1L;

  private String nextHub;
  private Long nextHubId;
  private NodeType nextNodeType;
  private DateTime nextHubReachTime;
}
