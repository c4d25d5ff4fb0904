/*
 * Turns one detained trip, its pilot, warehouse, placement time, detention limit and RBM emails
 * into the display strings of one detention email entry. Any missing text value becomes an empty
 * string rather than null. The placement time is shown in the IST zone in Joda's medium date-time
 * format. Detention hours count from placement to now, or fall back to the configured limit.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import com.dortavik.prime.tracking.pilot.common.dto.pilot.BasicPilotInfoDTO;
import com.dortavik.prime.tracking.pilot.common.model.mysql.ClientWarehouse;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.LineHaulTrip;
import com.dortavik.prime.tracking.pilot.common.util.CommonUtils;

import java.util.List;
import java.util.Optional;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.Hours;
import org.joda.time.format.DateTimeFormat;

@Getter
@Setter
@ToString
public class DetentionEmailBodyDto {
  String client;
  String vehicleNumber;
  String pilotName;
  String tripCode;
  String warehouseName;
  String warehouseAddress;
  String placedTime;
  String detentionHours;
  String rbmList;

  /**
   * The trip, pilot and email list are dereferenced directly, so they must be non-null, while
   * warehouse and detainedSince may be null. When detainedSince is null, detentionLimit is unboxed
   * and must be non-null.
   */
  public DetentionEmailBodyDto(LineHaulTrip lht, BasicPilotInfoDTO pilot,
        ClientWarehouse warehouse, DateTime detainedSince, Long detentionLimit,
        List<String> rbmEmails) {
    this.client = Optional.ofNullable(lht.getClientCode()).orElse("");
    this.vehicleNumber = Optional.ofNullable(lht.getVehicleNumber()).orElse("");
    this.pilotName = Optional.ofNullable(pilot.getName()).orElse("");
    this.tripCode = Optional.ofNullable(lht.getTripCode()).orElse("");
    this.warehouseName = Optional.ofNullable(warehouse)
        .map(ClientWarehouse::getDisplayName).orElse("");
    this.warehouseAddress = Optional.ofNullable(warehouse)
        .map(ClientWarehouse::getAddress).orElse("");
    this.placedTime = Optional.ofNullable(detainedSince)
        .map(dt -> dt.withZone(CommonUtils.IST)
            .toString(DateTimeFormat.mediumDateTime())).orElse("");
    // Without a placement time, the detention limit (in millis) is reported in whole hours
    this.detentionHours = String.valueOf(
        Optional.ofNullable(detainedSince)
            .map(t -> Hours.hoursBetween(t, DateTime.now()).getHours())
            .orElseGet(() -> (int)(detentionLimit/ DateTimeConstants.MILLIS_PER_HOUR)));
    // An empty list joins to "", and a null list throws.
    this.rbmList = String.join(",", rbmEmails);
  }
}
