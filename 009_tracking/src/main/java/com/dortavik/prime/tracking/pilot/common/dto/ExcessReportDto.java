/*
 * Carries one row of the excess dry-run report query: pilot, duty, activity and node ids, the
 * change-log entry's creator, action, vehicle and timestamp, and the activity's start and
 * completion times. Lombok generates the no-argument constructor and setters that Hibernate's
 * alias-to-bean transformer uses to fill each field from the SQL column alias of the same name.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import java.io.Serializable;
import java.math.BigInteger;
import java.sql.Timestamp;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PROTECTED)
public class ExcessReportDto implements Serializable{
  BigInteger pilotId;

  BigInteger dutyId;

  BigInteger activityId;

  BigInteger parentHubId;

  BigInteger startNodeId;

  BigInteger vntId;

  BigInteger endNodeId;

  /**
   * Already a date-time: the query divides the activity's millisecond creation time by 1000 and
   * adds 19800 before from_unixtime, so no further conversion is needed here.
   */
  Timestamp fromUnixTimeStamp;

  BigInteger actualStartTime;

  BigInteger actualCompletionTime;

  BigInteger createdBy;

  Boolean isActive;

  BigInteger createdTimeStamp;

  String actionType;

  String pilotRole;

  String startNodeType;

  String endNodeType;

  String vehicleNumber;

  String startNode;

  /**
   * Field-by-field copy that shares the referenced values; the report loop uses it to keep the
   * last row of an activity group after the iterator moves on.
   */
  public ExcessReportDto(ExcessReportDto excessReportDto){
    this.pilotId = excessReportDto.pilotId;
    this.dutyId = excessReportDto.dutyId;
    this.activityId = excessReportDto.activityId;
    this.parentHubId = excessReportDto.parentHubId;
    this.startNodeId = excessReportDto.startNodeId;
    this.vntId = excessReportDto.vntId;
    this.endNodeId = excessReportDto.endNodeId;
    this.fromUnixTimeStamp = excessReportDto.fromUnixTimeStamp;
    this.actualStartTime = excessReportDto.actualStartTime;
    this.actualCompletionTime = excessReportDto.actualCompletionTime;
    this.createdBy = excessReportDto.createdBy;
    this.isActive = excessReportDto.isActive;
    this.createdTimeStamp = excessReportDto.createdTimeStamp;
    this.actionType = excessReportDto.actionType;
    this.pilotRole = excessReportDto.pilotRole;
    this.startNodeType = excessReportDto.startNodeType;
    this.endNodeType = excessReportDto.endNodeType;
    this.vehicleNumber = excessReportDto.vehicleNumber;
    this.startNode = excessReportDto.startNode;
  }
}
