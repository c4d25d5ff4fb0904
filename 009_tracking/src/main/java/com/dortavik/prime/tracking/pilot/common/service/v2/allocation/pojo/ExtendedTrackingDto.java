/*
 * Carries one tracking stop of a vehicle journey, with its node, planned and actual times and
 * client and journey attributes, plus pilot and seat counts from which it works out pilot coverage
 * and free seats. Lombok generates accessors, equality, both constructors and a builder.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo;

import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.enums.VehicleDutyType;
import com.dortavik.prime.tracking.common.enums.vehicle.ClientBusinessType;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.joda.time.DateTime;

@Deprecated
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ExtendedTrackingDto implements Serializable {

  private static final long serialVersionUID = 435946322374304056L;

  private Long id;

  private Long nextTrackingId;

  private String vehicleNumber;

  private int sequence;

  private int localSequence;

  private int priority;

  private NodeDto nodeDto;

  private NodeDto responsibleNode;

  private DateTime eta;

  private DateTime etd;

  private DateTime actualInTimestamp;

  private DateTime actualOutTimestamp;

  private String clientCode;

  private Long journeyId;

  private JourneyType journeyType;

  private int requiredPilotCount;

  private Integer pilotAssigned;

  private int maxSeats;

  private Integer dryRunsAssigned;

  private ClientBusinessType clientBusinessType;

  private Boolean isBabyTrip;

  private VehicleDutyType vehicleDutyType;

  private Long clientId;

  /**
   * True once assigned pilots reach the required count, so 2 assigned against 2 required gives
   * true; pilotAssigned must be set, as unboxing a null Integer throws.
   */
  public boolean pilotAssigned() {
    return pilotAssigned >= requiredPilotCount;
  }

  /**
   * Seats left after required pilots and dry runs, never below zero: 6 seats, 2 pilots and 1 dry
   * run give 3, while 2, 2 and 1 give 0; dryRunsAssigned must be non-null.
   */
  public int availableSeats() {
    return maxSeats>= requiredPilotCount+ dryRunsAssigned ? maxSeats- requiredPilotCount- dryRunsAssigned : 0;
  }
}
