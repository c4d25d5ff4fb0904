/*
 * Carries one pilot's row of panel data as a mutable, serializable value object. Lombok generates
 * getters, setters, toString, a builder and both constructors, and any field not set stays null.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pilot;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class PrimePanelPilotData implements Serializable {

  /**
   * A fixed serialVersionUID keeps serialized instances readable after recompiling, as long as the
   * fields stay compatible.
   */
  private static final long serialVersionUID = 1654060144651L;

  protected String homePs;
  protected BigInteger pilotId;
  protected String pilotCode;
  protected String pilotName;
  protected BigInteger pilotContact;
  protected String pilotState;
  protected String vehicleNumber;
  protected String currentLocation;
  protected String clientCode;
  protected String currentLocationType;
  protected BigInteger availableCheckIn;
  protected BigDecimal availableSinceDeltaHrs;
  protected BigInteger tripStartTime;
  protected BigDecimal drivingTimeHrs;
  protected BigInteger etaTimeToReach;
  protected String shouldHaveArrived;
  protected BigInteger vehcileGPSInTime;
  protected BigDecimal deltaTime;
  protected BigInteger dutySendTime;
  protected BigDecimal dutyAcceptDeltaTime;
  protected BigDecimal notAcceptedSinceTime;
  protected BigInteger lastDutyCompletionTime;
  protected BigInteger leaveStartDateTime;
  protected BigInteger leaveEndDateTime;
}
