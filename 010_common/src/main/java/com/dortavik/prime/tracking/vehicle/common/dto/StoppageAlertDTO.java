/*
 * Flattened copy of a stored stoppage alert, suited to returning to callers. The copy constructor
 * reads each value from the entity, splits the stoppage point into latitude and longitude, and
 * computes the duration only when the stoppage has an end time.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.enums.AlertType;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.StoppageAlert;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.DateTime;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class StoppageAlertDTO {
  Long journeyId;
  JourneyType journeyType;
  Long previousVntId;
  Long nextVntId;
  Long stoppageId;
  String vehicleNumber;
  AlertType stoppageType;
  String location;
  Double longitude;
  Double latitude;
  DateTime startTime;
  DateTime endTime;
  Long duration;
  NodeType reason;

  /**
   * Needs a non-null alert with a non-null stoppage point; when an end timestamp is present, the
   * start timestamp must also be set.
   */
  public StoppageAlertDTO(StoppageAlert stoppageAlert) {
    this.journeyId = stoppageAlert.getJourneyId();
    this.journeyType = stoppageAlert.getJourneyType();
    this.previousVntId = stoppageAlert.getPreviousVntId();
    this.nextVntId = stoppageAlert.getNextVntId();
    this.stoppageId = stoppageAlert.getId();
    this.stoppageType = stoppageAlert.getAlertType();
    this.location = stoppageAlert.getLocationString();
    // The point keeps longitude as X and latitude as Y.
    this.latitude = stoppageAlert.getStoppagePoint().getY();
    this.longitude = stoppageAlert.getStoppagePoint().getX();
    this.startTime = stoppageAlert.getStoppageStartTimestamp();
    this.vehicleNumber = stoppageAlert.getVehicleNumber();
    // With no end timestamp, endTime and duration stay null.
    if(stoppageAlert.getStoppageEndTimestamp()!=null) {
      this.endTime = stoppageAlert.getStoppageEndTimestamp();
      // Duration is in milliseconds: a start of 10:00:00 and an end of 10:15:00 give 900000.
      this.duration = endTime.getMillis() - startTime.getMillis();
    }
    this.reason = stoppageAlert.getNodeType();
  }
}
