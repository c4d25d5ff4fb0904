// Stand-in for the maker's athena utility library: a driving behaviour event of a vehicle as published by the telematics pipeline (only the members this project calls).
package com.dortavik.athena.utility.dto;

import com.dortavik.athena.utility.enums.DrivingBehavior;
import java.io.Serializable;
import java.util.Map;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.joda.time.DateTime;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DrivingBehaviourDto implements Serializable {

  private static final long serialVersionUID = 1L;

  private String vehicleNumber;
  private DrivingBehavior drivingBehavior;
  private DateTime startTimestamp;
  private DateTime endTimestamp;
  private DateTime eventTimestamp;
  private DateTime eventRecievedTimestamp;
  private Map<String, Object> metadata;
}
