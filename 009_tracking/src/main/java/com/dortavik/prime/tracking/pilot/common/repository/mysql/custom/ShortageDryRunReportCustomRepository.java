/*
 * Builds a CSV text report of dry-run pilot allocation changes whose change-log timestamps fall
 * inside a given window. It first loads every user into a map keyed by id. It then runs a native
 * query that joins the change log with vehicle, activity, pilot state, hub and warehouse data,
 * mapping each row onto a ShortageReportDto. The rows are walked in groups of equal vehicle node
 * tracking id: deletions and system creations are counted, and one CSV line is emitted per group,
 * with timestamps rendered by convertTimeStampToISTDate.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.custom;

import com.dortavik.prime.tracking.pilot.common.dto.ShortageReportDto;

import java.math.BigInteger;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.persistence.EntityManager;

import org.apache.commons.lang.ObjectUtils;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.transform.Transformers;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class ShortageDryRunReportCustomRepository {

  @Autowired
  private EntityManager entityManager;

  /**
   * Header row for the report. Each data line written by findShortageDryRunData holds the same
   * fourteen comma-separated values, in this order. The trailing newline lets data rows be
   * appended directly after it.
   */
  public String REPORT_COLUMNS =
          "Vehicle Number, VNT ID, Assigning PS, Next PS, Vehicle type, Time of Assignment,"
                  + " ETD of Vehicle @ Assignment, No of Dry runs, Time of Assignment,"
                  + " ETD of Vehicle @ Assignment, No of Dry runs, Final No of Shortage Dry Runs,"
                  + " No of system removed iterations, No of manual removed iterations\n";

  @Transactional
  public String findShortageDryRunData(Long fromTimeStamp, Long toTimeStamp) {
    // The second column joins first and last name with a single space between them.
    String userSql = "select id, concat(first_name,\" \",last_name), emp_code, current_location "
            + "from User u";
    SQLQuery userQuery = ((Session)entityManager.getDelegate()).createSQLQuery(userSql);
    List<Object[]> userRows = userQuery.list();

    // The map is keyed by the id's string form, so a row's pilot id must also be turned into a
    // string with toString before lookup.
    Map<String, UserInfo> userInfoMap = new HashMap<>();
    for (Object[] row : userRows) {
      userInfoMap.put(row[0].toString(), new UserInfo(ObjectUtils.toString(row[1]),
              ObjectUtils.toString(row[2]),
              ObjectUtils.toString(row[3])));
    }

    // Both window bounds are exclusive. Only DRY_RUN rows are kept, and only when the pilot's
    // parent hub equals the activity's start node. endNode is the hub code for PITSTOP activities;
    // otherwise it is the warehouse's city code and city joined by a colon. The ordering by
    // tracking id is what the grouping loop below relies on.
    String sql = "select pacl.vehicle_number as vehicleNumber, pa.pilot_id as pilotId, vehicle_node_tracking_id "
            + "as vehicleNodeTrackingId, vehicle_type as vehicleType,\n"
            + "  pa.expected_start_time as expectedStartTime,pacl.created_timestamp as "
            + "createdTimestamp, pacl.created_by as createdBy,"
            + "pacl.action_type as actionType,\n"
            + "  if(pa.end_node_type=\"PITSTOP\", h.hub_code, "
            + "concat(cwh.city_code,\":\",  cwh.city)) as endNode\n"
            + "from pilot_allocation_change_log as pacl join vehicle as v on\n"
            + "pacl.vehicle_number=v.vehicle_number\n"
            + "join pilot_activity as pa on pacl.activity_id=pa.id\n"
            + "  join pilot_states as ps on pacl.pilot_id=ps.pilot_id\n"
            + "  left join Hub h on pa.end_node_id = h.id\n"
            + "left join Client_Ware_House cwh on pa.end_node_id = cwh.id\n"
            + "WHERE\n"
            + "pacl.created_timestamp>(:fromTimeStamp) and pacl.created_timestamp<(:toTimeStamp)\n"
            + "and ps.parent_hub_id=pa.start_node_id\n"
            + "  and pacl.pilot_role='DRY_RUN'\n"
            + "order by pacl.vehicle_node_tracking_id";

    SQLQuery query = ((Session)entityManager.getDelegate()).createSQLQuery(sql);
    query.setParameter("fromTimeStamp", fromTimeStamp);
    query.setParameter("toTimeStamp", toTimeStamp);
    // aliasToBean fills ShortageReportDto through properties named by the column aliases, so the
    // SQL aliases and the DTO property names must stay in step.
    query.setResultTransformer(Transformers.aliasToBean(ShortageReportDto.class));
    List<ShortageReportDto> res = query.list();

    if (res.isEmpty()) {
      return REPORT_COLUMNS;
    }

    Iterator<ShortageReportDto> shortageDryRunsReportIterator = res.iterator();
    ShortageReportDto shortageReportDto = shortageDryRunsReportIterator.next();
    // The iterator is primed with the first row. Prev keeps the last row consumed, because the
    // inner loop has already advanced past the group by the time the line is written.
    ShortageReportDto shortageReportDtoPrev = new ShortageReportDto(shortageReportDto);

    String result = "";
    int minDryRuns = 0;
    int maxDryRuns = 0;

    result += REPORT_COLUMNS;

    // Each pass of this loop consumes one tracking id's rows and appends exactly one CSV line.
    while (shortageReportDto != null) {
      minDryRuns = 0;
      maxDryRuns = 0;
      int systemRemovedIterations = 0;
      int manualRemovedIterations = 0;
      BigInteger currentVntId = shortageReportDto.getVehicleNodeTrackingId();
      BigInteger minCreatedTimeStamp = null;
      BigInteger maxCreatedTimeStamp = null;
      BigInteger minAssignedTimeStamp = null;
      BigInteger maxAssignedTimeStamp = null;
      // Counts the group's system creations seen so far; the first one fixes the min timestamps.
      int systemCreatedIterationNumber = 1;
      // rows are ordered by vehicle node tracking id; consume all rows of the current one
      while (shortageReportDto != null
              && shortageReportDto.getVehicleNodeTrackingId().compareTo(currentVntId) == 0) {
        // A deletion counts as system-removed when createdBy is 1; any other creator counts as
        // manual.
        if (shortageReportDto.getActionType().equals("DELETION")) {
          if (shortageReportDto.getCreatedBy().compareTo(new BigInteger("1")) != 0) {
            manualRemovedIterations++;
          } else {
            systemRemovedIterations++;
          }
        }
        if (shortageReportDto.getActionType().equals("CREATION")
                && shortageReportDto.getCreatedBy().compareTo(new BigInteger("1")) == 0) {
          if (systemCreatedIterationNumber == 1) {
            minCreatedTimeStamp = shortageReportDto.getCreatedTimestamp();
            minAssignedTimeStamp = shortageReportDto.getExpectedStartTime();
          } else {
            // With system creations at timestamps 100, 100 and 200, the first sets min to 100, the
            // second raises minDryRuns to 1, and the third leaves it unchanged.
            if (shortageReportDto.getCreatedTimestamp().compareTo(minCreatedTimeStamp) == 0) {
              minDryRuns++;
            }
          }
          // For the same 100, 100, 200 sequence: the first creation finds max null and sets
          // maxDryRuns to 1, the second matches and makes it 2, and the third differs and resets
          // it to 0.
          if (maxCreatedTimeStamp != null
                  && maxCreatedTimeStamp.compareTo(shortageReportDto.getCreatedTimestamp()) != 0) {
            maxDryRuns = 0;
          } else {
            maxDryRuns++;
          }
          maxCreatedTimeStamp = shortageReportDto.getCreatedTimestamp();
          maxAssignedTimeStamp = shortageReportDto.getExpectedStartTime();
          systemCreatedIterationNumber++;
        }
        // Vehicle number, pilot, end node and vehicle type in the output line come from the
        // group's last row.
        shortageReportDtoPrev = new ShortageReportDto(shortageReportDto);
        shortageReportDto = shortageDryRunsReportIterator.hasNext()
                ? shortageDryRunsReportIterator.next() : null;
      }

      result += shortageReportDtoPrev.getVehicleNumber() + ",";
      result += shortageReportDtoPrev.getVehicleNodeTrackingId() + ",";
      result += (userInfoMap.get(shortageReportDtoPrev.getPilotId().toString())).getHomePs() + ",";
      result += shortageReportDtoPrev.getEndNode() + ",";
      result += shortageReportDtoPrev.getVehicleType() + ",";
      // If a group has no system creation, its timestamps stay null and are printed as "-".
      result += convertTimeStampToISTDate(minCreatedTimeStamp) + ",";
      result += convertTimeStampToISTDate(minAssignedTimeStamp) + ",";
      result += minDryRuns + ",";
      result += convertTimeStampToISTDate(maxCreatedTimeStamp) + ",";
      result += convertTimeStampToISTDate(maxAssignedTimeStamp) + ",";
      result += maxDryRuns + ",";
      // The final shortage dry-run column repeats the maxDryRuns value.
      result += (maxDryRuns) + ",";
      result += systemRemovedIterations + ",";
      result += manualRemovedIterations + "\n";
    }

    return result;
  }

  /**
   * Treats the value as epoch milliseconds and formats it in the IST zone id. The pattern includes
   * the era marker and the zone name.
   */
  String convertTimeStampToISTDate(BigInteger timeStamp) {
    if (timeStamp == null) {
      return "-";
    }
    SimpleDateFormat sd = new SimpleDateFormat("yyyy.MM.dd G 'at' HH:mm:ss z");
    sd.setTimeZone(TimeZone.getTimeZone("IST"));
    return sd.format(new Date(timeStamp.longValue()));
  }
}
