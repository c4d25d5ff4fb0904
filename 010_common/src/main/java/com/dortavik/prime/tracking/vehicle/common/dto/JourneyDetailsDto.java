/*
 * Holds one journey's tracking snapshot: trip identity and status, last position, speed and
 * temperature, route node names, vehicle details and node history; Lombok generates accessors,
 * toString, both constructors and a builder.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import com.dortavik.prime.tracking.pilot.common.dto.vehicle.VehicleNodeHistoryDTO;
import com.dortavik.prime.tracking.pilot.common.enums.planning.TripStatus;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.joda.time.DateTime;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class JourneyDetailsDto {

  /**
   * Field order here fixes the all-args constructor's parameter order, and every field is a
   * reference type left null unless set.
   */
  private Long journeyId;
  private JourneyType journeyType;
  private String clientCode;
  private String tripCode;
  private TripStatus tripStatus;
  private Double latitude;
  private Double longitude;
  private String lastKnownLocationString;
  private String vehicleNumber;
  private String clientRouteName;
  private String commodity;
  private String routeName;
  private String nextNodeName;
  private String previousNodeName;
  private String currentNodeName;
  private String tripDestination;
  private VehicleDetailsDto vehicleDetailsDto;
  private Float temperature;
  /**
   * The generated toString prints this whole list.
   */
  private List<VehicleNodeHistoryDTO> locationHistoryDtoList;
  private Float lastKnownSpeed;
  private DateTime lastGpsDataReceivedTime;

}
