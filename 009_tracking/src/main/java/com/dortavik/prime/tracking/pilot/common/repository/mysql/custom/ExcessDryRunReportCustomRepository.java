/*
 * Builds the excess dry-run report as CSV text for duties created inside a time window. Two lookup
 * queries first load vehicle number to vehicle type, and user id to name, employee code and
 * current location. The main native query then returns allocation change-log rows as
 * ExcessReportDto beans. Consecutive rows with the same activity id are folded into one summary,
 * and a line is written only when that activity ends at the pilot's parent hub, filling the
 * fifteen columns of REPORT_COLUMNS in the same order.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.custom;

import com.dortavik.prime.tracking.pilot.common.dto.ExcessReportDto;

import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.apache.commons.lang.ObjectUtils;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.transform.Transformers;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@SuppressWarnings("unchecked")
@Repository
public class ExcessDryRunReportCustomRepository {

  @Autowired
  private EntityManager entityManager;
  /**
   * Header line; each data row appended below supplies its fifteen values in exactly this order,
   * so adding or moving a column means changing both together.
   */
  public String REPORT_COLUMNS =
      "PilotCode, Activity ID, Pilot Name, PilotHome, AssignedFrom(ps), "
          + "Pilot IN Time at Adj PS, Pilot Out Time at Adj PS, Adjacent Hold, "
          + "from_unixtime(A.first_allocationTime/1000 + 19800), "
          + "Initial Vehicle Number, Final Vehicle Number, Vehicle Type, "
          + "No of Manual Deallocations, No of System Deallocations, Final Activity State\n";

  @Transactional
  public String findExcessDryRunData(Long fromTimeStamp, Long toTimeStamp) {

    String utilSql1 = new StringBuilder()
        .append("select ").append("vehicle_number as vehicleNumber")
        .append(",").append("vehicle_type as vehicleType")
        .append(" from vehicle v")
        .toString();
    // Unwraps the JPA EntityManager to the Hibernate Session to run native SQL; rows come back as
    // Object arrays in select order.
    SQLQuery utilQuery1 = ((Session) entityManager.getDelegate()).createSQLQuery(utilSql1);
    List<Object[]> r1 = utilQuery1.list();
    Map<String, String> map1 = new HashMap<>();
    for (Object[] row : r1) {
      map1.put(row[0].toString(), row[1].toString());
    }
    String utilSql2 = new StringBuilder()
        .append("select ")
        .append("id, concat(")
        .append("COALESCE(first_name,''),")
        .append("\" \",")
        .append("COALESCE(last_name,'')), ")
        .append("emp_code, ")
        .append("current_location")
        .append(" from User u")
        .toString();
    SQLQuery utilQuery2 = ((Session) entityManager.getDelegate()).createSQLQuery(utilSql2);
    List<Object[]> r2 = utilQuery2.list();
    Map<String, UserInfo> map2 = new HashMap<>();
    for (Object[] row : r2) {
      // Keyed by the user id's string form to match the later pilotId.toString() lookup;
      // ObjectUtils.toString turns a null column into an empty string.
      map2.put(row[0].toString(), new UserInfo(
          ObjectUtils.toString(row[1]), ObjectUtils.toString(row[2]),ObjectUtils.toString(row[3])));
    }
    // Selects change-log rows for active IN_PROGRESS or COMPLETED duties created strictly between
    // the two bounds, using the plan entry at node sequence 0. A row qualifies if the active
    // activity ends away from the parent hub with a PRIMARY or DOUBLE_DRIVER role, or ends at the
    // parent hub as a PITSTOP with DRY_RUN, PRIMARY or DOUBLE_DRIVER. startNode is the hub code
    // for PITSTOP starts, otherwise the warehouse city code and city joined by a colon.
    String
        sql =
        "select if(pa.start_node_type=\"PITSTOP\", h.hub_code, "
            + "concat(cwh.city_code,\":\",  cwh.city)) as startNode, pd.id as dutyId, pa.id as activityId, "
            + "ps.pilot_id as pilotId, ps.parent_hub_id as parentHubId, pa.start_node_id as startNodeId,  "
            + "pap.vehicle_node_tracking_id as vntId, pa.start_node_type as startNodeType, "
            + "pa.end_node_id as endNodeId,\n  pa.end_node_type as endNodeType, "
            + "from_unixtime(pa.created_timestamp/1000 +19800) as fromUnixTimeStamp, "
            + "pacl.created_timestamp as createdTimeStamp,\n  pap.pilot_role as pilotRole, pa.is_active "
            + "as isActive,\n  pa.actual_completion_time as actualCompletionTime,\n  pa.actual_start_time "
            + "as actualStartTime, pacl.vehicle_number as vehicleNumber,\n  pacl.created_by as createdBy, "
            + "pacl.action_type as actionType  from pilot_duty pd join pilot_states ps on pd.pilot_id = ps.pilot_id join\n  "
            + "pilot_activity pa on ps.pilot_id = pa.pilot_id and pa.pilot_duty_id = pd.id join\n  "
            + "pilot_activity_plan pap on pa.id = pap.pilot_activity_id join User u on\n  pa.pilot_id = u.id "
            + "join pilot_allocation_change_log pacl on pacl.activity_id=pa.id\n  left join Hub h on pa.start_node_id = h.id\n"
            + "left join Client_Ware_House cwh on pa.start_node_id = cwh.id\n"
            + "where((pa.end_node_id != ps.parent_hub_id and pa.is_active = 1 and\n"
            + "       (pap.pilot_role = \"PRIMARY\" or pap.pilot_role = \"DOUBLE_DRIVER\"))\n"
            + "      or ((pap.pilot_role = \"DRY_RUN\" or pap.pilot_role = \"PRIMARY\" or pap.pilot_role\n"
            + "= \"DOUBLE_DRIVER\") and pa.end_node_id = ps.parent_hub_id and pa.end_node_type= \"PITSTOP\"))\nand "
            + "pd.created_timestamp > (:fromTimeStamp) and pd.created_timestamp < (:toTimeStamp) and pd.is_active = 1 and pd.duty_state in\n    "
            + "(\"IN_PROGRESS\", \"COMPLETED\")and pap.node_sequence = 0 order by pd.id";
    SQLQuery query = ((Session) entityManager.getDelegate()).createSQLQuery(sql);
    query.setParameter("fromTimeStamp", fromTimeStamp);
    query.setParameter("toTimeStamp", toTimeStamp);
    // Each column alias is matched to the ExcessReportDto property of the same name, so renaming
    // an alias or a field breaks the mapping.
    query.setResultTransformer(Transformers.aliasToBean(ExcessReportDto.class));
    List<ExcessReportDto> res = (List<ExcessReportDto>) query.list();
    Iterator<ExcessReportDto> excessDryRunsReportIterator = res.iterator();
    BigInteger currentActivityId = null;
    if (!excessDryRunsReportIterator.hasNext()) {
      // With no rows the report is just the header line.
      return "" + REPORT_COLUMNS;
    }
    ExcessReportDto excessReportDto = excessDryRunsReportIterator.next();
    ExcessReportDto excessReportDtoPrev = null;
    String result = "" + REPORT_COLUMNS;
    int minDryRuns = 0;
    int maxDryRuns = 0;
    // Each pass handles one run of consecutive rows that share an activity id. excessReportDto
    // always holds the first row not yet consumed, or null once every row is consumed.
    while(excessReportDto != null){
      BigInteger initialCreatedTimeStamp = null;
      BigInteger pilotOutTime = null;
      int systemDellocations = 0;
      int manualDellocations = 0;
      BigInteger minTimeStamp = null;
      BigInteger maxTimeStamp = null;
      String finalActivityState = "-";
      String initialVehicleNumber = "-";
      String finalVehicleNumber = "-";
      BigInteger actualCompletionTime = null;
      currentActivityId = excessReportDto.getActivityId();
      BigInteger overallMaxTimeStamp = null;
      Timestamp firstAllocationTime = null;

      BigInteger currentPilotId = excessReportDto.getPilotId();

      // rows arrive grouped by activity; consume all rows of the current activity
      while(excessReportDto != null && excessReportDto.getActivityId().compareTo(currentActivityId) == 0){
        // Rows whose creator id is 1 are the ones counted as system deallocations below; only they
        // set the first allocation time and the initial and final vehicle.
        if(excessReportDto.getCreatedBy().compareTo(new BigInteger("1")) == 0){
          // Overwritten on each such row, so the last creator-1 row in the group supplies the
          // value.
          firstAllocationTime = excessReportDto.getFromUnixTimeStamp();
          if(isGreaterThanOrNull(excessReportDto.getCreatedTimeStamp(), maxTimeStamp)){
            maxTimeStamp = excessReportDto.getCreatedTimeStamp();
            finalVehicleNumber = excessReportDto.getVehicleNumber();
            finalActivityState = excessReportDto.getPilotRole();
          }
          // Strict comparison keeps the earliest row on ties: stamps 5, 3, 3 set 5 and then 3, and
          // the second 3 does not replace the first row's vehicle.
          if(isLesserThanOrNull(excessReportDto.getCreatedTimeStamp(), minTimeStamp)){
            minTimeStamp = excessReportDto.getCreatedTimeStamp();
            initialVehicleNumber = excessReportDto.getVehicleNumber();
          }
        }
        if(isGreaterThanOrNull(excessReportDto.getCreatedTimeStamp(), maxTimeStamp))
          actualCompletionTime = excessReportDto.getActualCompletionTime();
        // Each row overwrites this, leaving the group's last actual start time for the Pilot Out
        // column.
        pilotOutTime = excessReportDto.getActualStartTime();

        if(excessReportDto.getActionType().equals("DELETION")){
          if(excessReportDto.getCreatedBy().compareTo(new BigInteger("1")) != 0){
            manualDellocations++;
          }else{
            systemDellocations++;
          }
        }
        // The copy keeps the group's last row available once the iterator has moved to the next
        // activity's first row.
        excessReportDtoPrev = new ExcessReportDto(excessReportDto);
        excessReportDto = excessDryRunsReportIterator.hasNext() ? excessDryRunsReportIterator.next() : null;
      }

      // Only activities whose end node is the pilot's parent hub produce a line; other groups are
      // dropped after their counts are taken.
      if(excessReportDtoPrev.getEndNodeId().compareTo(excessReportDtoPrev.getParentHubId()) == 0){
        // The query's join on User means the pilot's id is among the lookup keys.
        UserInfo userInfo = map2.get(excessReportDtoPrev.getPilotId().toString());
        result += userInfo.getEmpCode() + ",";
        result += excessReportDtoPrev.getActivityId() + ",";
        result += userInfo.getName() + ",";
        result += userInfo.getHomePs() + ",";
        result += excessReportDtoPrev.getStartNode() + ",";
        result += "-" + ",";
        result += pilotOutTime + ",";
        result += "-" + ",";

        result += firstAllocationTime + ",";

        result += initialVehicleNumber + ",";
        result += finalVehicleNumber + ",";
        // A vehicle number missing from the lookup, including the "-" default, yields null, which
        // is appended as the text null.
        result += map1.get(finalVehicleNumber) + ",";
        result += manualDellocations + ",";
        result += systemDellocations + ",";
        result += (finalActivityState + "\n");

      }
    }
    return result;
  }

  /**
   * True when no minimum is set yet or the stamp is strictly smaller, so equal stamps leave the
   * current minimum in place.
   */
  private boolean isLesserThanOrNull(BigInteger createdTimeStamp, BigInteger minTimeStamp) {
    if(minTimeStamp == null){
      return true;
    }else if(createdTimeStamp.compareTo(minTimeStamp)<0){
      return true;
    }
    return false;
  }

  /**
   * Mirrors isLesserThanOrNull: true for an unset maximum or a strictly larger stamp, so the first
   * of several equal latest stamps keeps the final vehicle and state.
   */
  private boolean isGreaterThanOrNull(BigInteger createdTimeStamp, BigInteger maxTimeStamp) {
    if(maxTimeStamp == null){
      return true;
    }else if(createdTimeStamp.compareTo(maxTimeStamp)>0){
      return true;
    }
    return false;
  }
}
