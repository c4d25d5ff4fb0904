// Stand-in for the maker's athena utility library: a stop/move event of a vehicle (only the members this project calls).
package com.dortavik.athena.utility.dto;

import java.io.Serializable;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.joda.time.DateTime;

@Getter
@Setter
@ToString
@NoArgsConstructor
public class MovementEventDto implements Serializable {

  private static final long serialVersionUID = 1L;

  private String sourceId;
  private Double latitude;
  private Double longitude;
  private String stoppedLocation;
  private DateTime eventStartAt;
  private DateTime eventEndAt;
}
