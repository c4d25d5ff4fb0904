/*
 * Turns a stored StoppageAlert record into a flat transfer object with Lombok getters and setters.
 * It copies ids, journey data, alert type, location text, the coordinates of the stoppage point
 * and the timestamps, and derives a duration once the stoppage has ended.
 */
package com.dortavik.prime.tracking.vehicle.common;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.enums.AlertType;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.StoppageAlert;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.DateTime;

@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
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

  public StoppageAlertDTO(StoppageAlert stoppageAlert){
    journeyId = stoppageAlert.getJourneyId();
    journeyType = stoppageAlert.getJourneyType();
    previousVntId = stoppageAlert.getPreviousVntId();
    nextVntId = stoppageAlert.getNextVntId();
    stoppageId = stoppageAlert.getId();
    stoppageType = stoppageAlert.getAlertType();
    location = stoppageAlert.getLocationString();
    // The point's Y is read as latitude and X as longitude, and a null stoppage point throws here.
    latitude = stoppageAlert.getStoppagePoint().getY();
    longitude = stoppageAlert.getStoppagePoint().getX();
    startTime = stoppageAlert.getStoppageStartTimestamp();
    vehicleNumber = stoppageAlert.getVehicleNumber();
    // While the stoppage is open, endTime and duration stay null. Duration is in milliseconds, so
    // a start at 10:00:00 and an end at 10:05:00 give 300000.
    if(stoppageAlert.getStoppageEndTimestamp()!=null){
      endTime = stoppageAlert.getStoppageEndTimestamp();
      duration = endTime.getMillis()-startTime.getMillis();
    }
    reason = stoppageAlert.getNodeType();
  }

}
