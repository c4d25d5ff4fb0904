/*
 * Finds line-haul trips for temperature reports using native MySQL queries built with
 * String.format, joining each trip with its client, its commodity and the client's temperature
 * range for that commodity. Three overloads select trips by arrival window, by trip id and by
 * client code. Each passes its finished SQL to fetchData, which runs it through the Hibernate
 * Session and maps the rows into TemperatureReportTripsDto by alias. The client code is escaped
 * before it goes into a quoted literal, and the numbers are formatted in directly.
 */
package com.dortavik.prime.tracking.vehicle.common.repository.mysql.custom;

import com.dortavik.prime.tracking.vehicle.common.dto.TemperatureReportTripsDto;

import java.util.List;

import javax.persistence.EntityManager;

import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.transform.Transformers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class TemperatureReportTripsCustomRepository {

  private static final Logger log = LoggerFactory.getLogger(TemperatureReportTripsCustomRepository.class);

  @Autowired
  EntityManager entityManager;

  /**
   * Lists closed, active trips that arrive within the inclusive window, belong to clients with a
   * fixed business owner and have no active temperature report. The LIMIT runs inside the
   * subquery, before the joins to Client, commodities and commodity_temperature. A page can
   * therefore hold fewer than resultsCount rows when a trip has no commodity or temperature range.
   * start is a zero-based row offset.
   */
  @Transactional
  public List<TemperatureReportTripsDto> getPendingReportTrips(Long startTimestamp, Long endTimestamp, int start, int resultsCount) {
    String queryString = String
            .format("SELECT trips.*, c.code AS clientCode, c.clientname AS clientName, cm.commodity, ct.min_temperature as minTemperature, ct.max_temperature as maxTemperature " +
                            "FROM ( " +
                            "SELECT id AS lineHaulTripId, lht.vehicle_type as vehicleType, trip_code AS tripCode, client_id AS clientId, vehicle_number AS vehicleNumber, departure_timestamp AS tripStartTime, arrival_timestamp AS tripEndTime, lht.commodity_id as commodityId "
                            + " FROM line_haul_trip lht WHERE client_id IN (SELECT id FROM Client WHERE business_owner = 'ALEX')"
                            + " AND lht.arrival_timestamp BETWEEN %d AND %d AND lht.closed_timestamp IS NOT NULL AND lht.is_active=1 AND lht.id not in (SELECT line_haul_trip_id from temperature_report where is_active)"
                            + " ORDER BY lht.arrival_timestamp LIMIT %d, %d"
                            + " ) "
                            + " as trips, Client c, commodities cm, commodity_temperature ct"
                            + " WHERE trips.commodityId = cm.id and trips.clientId=c.id and c.id=ct.client_id and cm.id=ct.commodity_id",
                    startTimestamp, endTimestamp, start, resultsCount);
    return fetchData(queryString);
  }

  /**
   * Returns the trip with the given id together with its active report URL, which is null when no
   * active report exists. The inner joins give an empty list when the trip has no client,
   * commodity or matching temperature range, and they give several rows when several active
   * reports match.
   */
  @Transactional
  public List<TemperatureReportTripsDto> getPendingReportTrips(Long lhtId) {
    String queryString = String
            .format("SELECT lht.id AS lineHaulTripId,  lht.vehicle_type as vehicleType, lht.trip_code AS tripCode, "
                            + "c.code AS clientCode, lht.client_id as clientId, c.clientname AS clientName, lht.vehicle_number AS vehicleNumber, lht"
                            + ".departure_timestamp AS tripStartTime, lht.arrival_timestamp AS tripEndTime, tr.report_url as reportUrl, lht.commodity_id as "
                            + "commodityId, cm.commodity, ct.min_temperature as minTemperature, ct.max_temperature as maxTemperature "
                            + "FROM line_haul_trip lht JOIN Client c ON lht.client_id = c.id JOIN commodities cm ON lht.commodity_id = cm.id JOIN "
                            + "commodity_temperature ct ON c.id = ct.client_id and cm.id=ct.commodity_id LEFT JOIN temperature_report tr "
                            + " ON lht.id= tr.line_haul_trip_id and tr.is_active=1 WHERE lht.id = %d",
                    lhtId);
    return fetchData(queryString);
  }

  /**
   * Lists closed, active trips of the client with the given code that arrive within the window,
   * whether or not a report exists; reportUrl is null when no report is active. As in the window
   * overload, paging applies before the commodity and temperature joins, so start 40 with
   * resultCount 20 takes trips 41 to 60 by arrival time.
   */
  @Transactional
  public List<TemperatureReportTripsDto> getPendingReportTrips(
          String clientCode, Long startTimestamp, Long endTimestamp, int start, int resultCount) {
    String queryString = String
            .format("SELECT trips.*, c.code AS clientCode, c.clientname AS clientName, cm.commodity, ct.min_temperature as minTemperature, ct.max_temperature as maxTemperature "
                    +
                    "FROM ( " +
                    "SELECT lht.id AS lineHaulTripId, lht.vehicle_type as vehicleType, lht.trip_code AS tripCode, " +
                    "lht.client_id AS clientId, lht.vehicle_number AS vehicleNumber, lht" +
                    ".departure_timestamp AS tripStartTime, lht.arrival_timestamp AS tripEndTime, " +
                    "tr.report_url as reportUrl, lht.commodity_id as commodityId " +
                    "FROM line_haul_trip lht LEFT JOIN temperature_report tr " +
                    "ON lht.id= tr.line_haul_trip_id AND tr.is_active=1 WHERE " +
                    "lht.client_id in (select id from Client where code = '%s') AND lht.arrival_timestamp BETWEEN %d AND %d AND lht.closed_timestamp IS NOT NULL AND lht.is_active=1 ORDER BY lht" +
                    ".arrival_timestamp " +
                    "LIMIT %d, %d " +
                    ") " +
                    "as trips, Client c, commodities cm, commodity_temperature ct " +
                    "WHERE trips.commodityId = cm.id and trips.clientId=c.Id and c.id=ct.client_id and cm.id=ct.commodity_id",
                    escapeSqlLiteral(clientCode), startTimestamp, endTimestamp, start, resultCount);
    return fetchData(queryString);
  }

  /**
   * Takes the Hibernate Session from the EntityManager; aliasToBean needs every query alias to
   * match a TemperatureReportTripsDto property.
   */
  private List<TemperatureReportTripsDto> fetchData(String queryString) {
    SQLQuery sqlQuery = ((Session) entityManager.getDelegate())
            .createSQLQuery(queryString);
    sqlQuery.setResultTransformer(Transformers.aliasToBean(TemperatureReportTripsDto.class));
    List<TemperatureReportTripsDto> resultDtos = sqlQuery.list();
    return resultDtos;
  }

  // Escapes a value for use inside a single-quoted MySQL string literal
  private static String escapeSqlLiteral(String value) {
    // Doubling backslashes and single quotes keeps a client code such as O'Neil inside its quoted
    // literal, as O''Neil.
    return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
  }

}
