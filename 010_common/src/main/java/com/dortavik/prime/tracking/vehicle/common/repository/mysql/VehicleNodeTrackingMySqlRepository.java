/*
 * Looks up and updates VehicleNodeTracking rows through Spring Data JPA. Each row places one
 * vehicle number at a node (node id plus node type) as one stop of a journey, identified by
 * journey type and journey id. The row carries a stop sequence, a global stop sequence, ETA/ETD
 * and actual, GPS and manual in/out timestamps. Methods are derived from their names, written in
 * JPQL, or written as native SQL that joins line_haul_trip, non_trip, next_trip_relation, Client
 * and pilot tables. Most queries keep only rows whose active flag is set. Native queries take enum
 * values as strings and times as Long values compared directly with the stored columns, while JPQL
 * and derived queries take joda DateTime.
 */
package com.dortavik.prime.tracking.vehicle.common.repository.mysql;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.vehicle.common.model.VehicleNodeTracking;

import java.math.BigInteger;
import java.util.Collection;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

/**
 * Entities are keyed by a Long id. The inherited save and delete methods sit beside the one custom
 * write, updateEtaEtd.
 */
public interface VehicleNodeTrackingMySqlRepository
        extends JpaRepository<VehicleNodeTracking, Long> {

  /**
   * The second argument is bound to journeyId by position, so a non-trip id works here too when
   * journeyType is NON_TRIP.
   */
  List<VehicleNodeTracking> findByJourneyTypeAndJourneyIdAndIsActiveTrueOrderByStopSequenceAsc(
      JourneyType journeyType, Long tripId);

  /**
   * Restricts one journey's active stops to the listed node types and orders them by stop
   * sequence, first stop first.
   */
  List<VehicleNodeTracking> findByJourneyTypeAndJourneyIdAndNodeTypeInAndIsActiveTrueOrderByStopSequenceAsc(
      JourneyType journeyType, Long journeyId, List<NodeType> nodeTypes);

  /**
   * Batch form without ordering, so rows of different journeys come back interleaved and the
   * caller must group them by journeyId.
   */
  List<VehicleNodeTracking> findByJourneyTypeAndJourneyIdInAndIsActiveTrue(JourneyType journeyType,
      Collection<Long> journeyIds);

  /**
   * Finds active trip stops at one node whose trip has departed, is not closed and is active. A
   * running trip is defined only by these two timestamps, not by a status column. The trip's
   * arrival timestamp is not checked.
   */
  @Query("select vnt from VehicleNodeTracking vnt , LineHaulTrip lht where " +
          "lht.id = vnt.journeyId  and vnt.journeyType = 'TRIP' and " +
          "lht.departureTimestamp is not null and " +
          "lht.closedTimestamp is null and " +
          "vnt.nodeId = :nodeId and " +
          "lht.isActive = 1 and vnt.isActive = 1  and " +
          "vnt.nodeType = :nodeType"
  )
  public List<VehicleNodeTracking> getRunningTripsNodeTrackingByNodeIdAndNodeType(
          @Param("nodeId") Long nodeId, @Param("nodeType") NodeType nodeType);


  /**
   * Returns distinct journey ids of trackings with a PS_PAYMENT_HOLD override, leaving out any
   * journey that already has an active SENT row in PaymentHoldSMSTracker for the given config.
   * Each journey is therefore reported until such a row is written for that config. The override
   * side does not filter on journey type or active flags.
   */
  @Query("select distinct vnt.journeyId from VehicleNodeTracking vnt where " +
          "vnt.id in (select vnto.vehicleNodeTrackingId from VehicleNodeTrackingOverrides vnto where vnto.overrideType='PS_PAYMENT_HOLD') and " +
          "vnt.journeyId not in (select phst.lineHaulTripId from PaymentHoldSMSTracker phst where " +
          "phst.paymentHoldSmsConfigId= :paymentHoldSmsConfigId and phst.status='SENT' and phst.isActive = 1" +
          ")"
  )
  public List<Long> getVyomOnHoldLineHaulTripIds(@Param("paymentHoldSmsConfigId") Integer paymentHoldSmsConfigId);

  /**
   * Returns all active trips which are either :
   * 1. arriving at input node
   * 2. present at input node since {startDate}
   */
  @Query("select vnt from VehicleNodeTracking vnt, LineHaulTrip lht where " +
          "lht.id = vnt.journeyId  and vnt.journeyType = 'TRIP' and " +
          "lht.departureTimestamp is not null and " +
          "vnt.nodeId = :nodeId and " +
          "vnt.createdTimestamp > :creationTimestamp and " +
          "vnt.nodeType = :nodeType and " +
          "vnt.isActive = 1 and (" +
          "(vnt.actualInTimestamp is null) or " +
          " (vnt.actualInTimestamp is not null and vnt.actualOutTimestamp is null)" +
          " or " +
          " (vnt.actualInTimestamp is not null and vnt.actualOutTimestamp is not null and " +
          "vnt.actualOutTimestamp between " +
          "   :startDate and :endDate )" +
          ") "
  )
  public List<VehicleNodeTracking> getArrivingAndArrivedNodeTrackingForNodeTypeAndNodeId(
          @Param("nodeId") Long nodeId, @Param("nodeType") NodeType nodeType,
          @Param("creationTimestamp") DateTime creationTimestamp,
          @Param("startDate") DateTime startDate,
          @Param("endDate") DateTime endDate);

  /**
   * The bounds are strict on both ends, and ?3 is the lower bound even though it is the third Java
   * argument. Example: start 1000, end 2000 matches an out time of 1500 but not 1000 or 2000.
   * nodeType must be the enum name as stored. Ids come back as BigInteger because the native
   * BIGINT column is not mapped to an entity.
   */
  @Query(nativeQuery = true, value = "select vnt.id from vehicle_node_tracking vnt where " +
          "              vnt.node_id = ?1 and " +
          "             vnt.node_type = ?2 and vnt.is_active = 1 " +
          "             and vnt.actual_in_timestamp is not null and " +
          "             vnt.actual_out_timestamp < ?4  and vnt.actual_out_timestamp > ?3 ")
  List<BigInteger> getVehicleNodeTrackingsForActualOutTimestampBetween(long nodeId, String nodeType,
      long startTimestamp, long endTimestamp);

  /**
   * Returns the journey's active stops at any of the given nodes, last stop first, so index 0 is
   * the latest visit in the plan.
   */
  public List<VehicleNodeTracking>
  findByJourneyTypeAndJourneyIdAndNodeTypeAndNodeIdInAndIsActiveIsTrueOrderByStopSequenceDesc(
      JourneyType journeyType, Long journeyId, NodeType nodeType, List<Long> nodeId);

  /**
   * A node can appear more than once in a journey, which is why this returns a list ordered from
   * the highest stop sequence down.
   */
  public List<VehicleNodeTracking>
  findByJourneyTypeAndJourneyIdAndNodeTypeAndNodeIdAndIsActiveIsTrueOrderByStopSequenceDesc(
      JourneyType journeyType, Long journeyId, NodeType nodeType, Long nodeId);

  /**
   * Unordered; use the OrderByStopSequence variants when the stop order matters.
   */
  public List<VehicleNodeTracking> findByJourneyTypeAndJourneyIdAndIsActiveIsTrue(
      JourneyType journeyType, Long journeyId);

  public List<VehicleNodeTracking>
  findByJourneyTypeAndJourneyIdAndNodeTypeAndIsActiveIsTrueOrderByStopSequenceAsc(
      JourneyType journeyType, Long journeyId, NodeType nodeType);

  /**
   * Returns a list because nothing forces a single active row per stop sequence.
   */
  public List<VehicleNodeTracking>
  findByJourneyTypeAndJourneyIdAndStopSequenceAndIsActiveIsTrue(
      JourneyType journeyType, Long journeyId, Integer stopSequence);

  /**
   * Same lookup across several journeys at one fixed stop sequence, such as every journey's stop
   * 0.
   */
  public List<VehicleNodeTracking>
  findByJourneyTypeAndJourneyIdInAndStopSequenceAndIsActiveIsTrue(
      JourneyType journeyType, List<Long> journeyIds, Integer stopSequence);

  /**
   * Top with descending order yields the active stop with the highest sequence, i.e. the final
   * planned stop, or null when the journey has no active rows.
   */
  public VehicleNodeTracking
  findTopByJourneyTypeAndJourneyIdAndIsActiveIsTrueOrderByStopSequenceDesc(
      JourneyType journeyType, Long journeyId);

  public VehicleNodeTracking
  findTopByJourneyTypeAndJourneyIdAndNodeTypeAndIsActiveIsTrueOrderByStopSequenceDesc(
      JourneyType journeyType, Long journeyId, NodeType nodeType);

  /**
   * Ascending counterpart of the method above: the first active stop of the given node type, or
   * null.
   */
  public VehicleNodeTracking
  findFirstByJourneyTypeAndJourneyIdAndNodeTypeAndIsActiveIsTrueOrderByStopSequence(
      JourneyType journeyType, Long journeyId, NodeType nodeType);


  /**
   * Last stop of the node type that has an actual in time, i.e. the furthest stop the vehicle
   * reached. Returns null if none has been reached yet.
   */
  public VehicleNodeTracking
  findTopByJourneyIdAndJourneyTypeAndActualInTimestampIsNotNullAndNodeTypeAndIsActiveIsTrueOrderByStopSequenceDesc(
      Long tripId, JourneyType journeyType, NodeType nodeType);


  public List<VehicleNodeTracking>
  findByJourneyIdInAndNodeTypeAndJourneyTypeAndIsActiveIsTrue(
      List<Long> journeyIds,
      NodeType nodeType,
      JourneyType journeyType);

  /**
   * Matches journey ids of every journey type, so a trip and a non-trip sharing an id are both
   * returned.
   */
  public List<VehicleNodeTracking>
  findByJourneyIdInAndIsActiveIsTrue(List<Long> journeyIds);

  /**
   * Each row is left-joined to both line_haul_trip and non_trip by the same id, and the CASE
   * expressions consult only the table that matches the row's journey type. Example: a TRIP row
   * with journey_id 7 needs trip 7 unclosed and active, and whatever non_trip 7 holds is ignored.
   * If the matching parent row is missing, its is_active is NULL and the row is dropped. ETD
   * bounds are inclusive, and only PITSTOP rows are kept.
   */
  @Query(
          nativeQuery = true,
          value =
                  "SELECT vnt.* from "
                          + "vehicle_node_tracking vnt "
                          + "left join line_haul_trip lht "
                          + "on vnt.journey_id = lht.id "
                          + "left join non_trip nt "
                          + "on vnt.journey_id = nt.id "
                          + "where vnt.etd >= ?1 and vnt.etd <= ?2 "
                          + "and vnt.is_active and vnt.node_type = 'PITSTOP' "
                          + "and ((case when (vnt.journey_type = 'TRIP') then lht.closed_timestamp else null end) is null) "
                          + "and ((case when (vnt.journey_type = 'NON_TRIP') then nt.act_arrival_timestamp else null end) is null) "
                          + "and ((case when (vnt.journey_type = 'TRIP') then lht.is_active else nt.is_active end))")
  public List<VehicleNodeTracking> findOpenPitstopTrackingsWithETDBetween(
          Long etdFrom, Long etdTo);

  /**
   * Same open-journey CASE filters as the pitstop query, but keyed on one vehicle number with only
   * a lower ETD bound and no node type filter.
   */
  @Query(
      nativeQuery = true,
      value =
          "SELECT vnt.* FROM vehicle_node_tracking vnt "
              + " LEFT JOIN line_haul_trip lht ON vnt.journey_id = lht.id "
              + " LEFT JOIN non_trip nt ON vnt.journey_id = nt.id "
              + " WHERE vnt.etd >= ?1 AND vnt.is_active AND vnt.vehicle_number = ?2 "
              + " AND ((CASE WHEN (vnt.journey_type = 'TRIP') THEN lht.closed_timestamp ELSE NULL END) IS NULL) "
              + " AND ((CASE WHEN (vnt.journey_type = 'NON_TRIP') THEN nt.act_arrival_timestamp ELSE NULL END) IS NULL) "
              + " AND ((CASE WHEN (vnt.journey_type = 'TRIP') THEN lht.is_active ELSE nt.is_active END))")
  public List<VehicleNodeTracking> findTrackingsWithETDAfter(
          Long etdFrom, String vehicle);



  /**
   * Adds the node to the open-journey filters and keeps stops the vehicle has not left by any
   * source: actual, GPS and manual out times must all be null. The parameter positions are ETD
   * from and to, then nodeId as ?3 and nodeType as ?4.
   */
  @Query(
          nativeQuery = true,
          value =
                  "SELECT vnt.* from " +
                          "vehicle_node_tracking vnt " +
                          "left join line_haul_trip lht " +
                          "on vnt.journey_id = lht.id " +
                          "left join non_trip nt " +
                          "on vnt.journey_id = nt.id " +
                          "where vnt.etd >= ?1 and vnt.etd <= ?2 " +
                          "and vnt.is_active and vnt.node_type = ?4 " +
                          "and vnt.node_id = ?3 " +
                          "and vnt.actual_out_timestamp is null " +
                          "and vnt.gps_out_timestamp is null " +
                          "and vnt.manual_out_timestamp is null " +
                          "and ((case when (vnt.journey_type = 'TRIP') then " +
                          "lht.closed_timestamp else null end) is null) " +
                          "and ((case when (vnt.journey_type = 'NON_TRIP') then " +
                          "nt.act_arrival_timestamp else null end) is null) " +
                          "and ((case when (vnt.journey_type = 'TRIP') then " +
                          "lht.is_active else nt.is_active end))")
  public List<VehicleNodeTracking> getTrackingsAtNodeWithEtdBetween(Long etdFrom, Long etdTo, Long nodeId, String nodeType);

  /**
   * Both DateTime bounds are inclusive, as with SQL between.
   */
  List<VehicleNodeTracking>
  findByNodeIdAndNodeTypeAndScheduledOutTimestampBetweenAndIsActiveTrue(
      Long nodeId, NodeType nodeType, DateTime fromTs, DateTime toTs);

  /**
   * The inner join needs a TRIP row with an existing, active line_haul_trip. Only the two active
   * flags are checked, not departure or closure timestamps. The ETD bounds are inclusive.
   */
  @Query(nativeQuery = true, value =
          "select vnt.* from vehicle_node_tracking as vnt  " +
                  "inner join line_haul_trip as lht on vnt.journey_type = \"TRIP\" and vnt.journey_id = lht.id  " +
                  "where vnt.node_type = ?1 and vnt.node_id = ?2 and vnt.etd between ?3 and ?4 and vnt.is_active = 1  " +
                  "and lht.is_active = 1")
  public List<VehicleNodeTracking> findTripTrackingsForRunningTripsWithETDBetween(
          String nodeType, Long nodeId, Long etdFrom, Long etdTo);

  /**
   * Non-trip counterpart of the query above, joining on NON_TRIP and requiring an active non_trip.
   * The ETD range is inclusive.
   */
  @Query(nativeQuery = true, value =
          "select vnt.* from vehicle_node_tracking as vnt  " +
                  "inner join non_trip as nt on vnt.journey_type = \"NON_TRIP\" and vnt.journey_id = nt.id " +
                  " where vnt.node_type = ?1 and vnt.node_id = ?2 and etd between ?3 and ?4 and vnt.is_active = 1 " +
                  " and nt.is_active = 1")
  public List<VehicleNodeTracking> findNonTripTrackingsAtNodeDuringETD(
      String nodeType, Long nodeId, long etdFrom, long etdTo);

  /**
   * A stop matches when either its GPS in or GPS out time falls in the inclusive window. A stop
   * whose in and out both lie outside the window, even one spanning it, is not returned. The same
   * ?2 and ?3 values bound both checks.
   */
  @Query(nativeQuery = true, value =
          "select * from vehicle_node_tracking " +
                  " where vehicle_number = ?1 and is_active = 1 " +
                  " and (gps_in_timestamp between ?2 and ?3 OR gps_out_timestamp between ?2 and ?3)")
  public List<VehicleNodeTracking> findByVehicleNumberDuring(String vehicleNumber, long fromTimestamp, long toTimestamp);

  /**
   * Returns stops 0 through stopSequence inclusive in order, which is the part of the route up to
   * and including that stop.
   */
  public List<VehicleNodeTracking>
  findByJourneyTypeAndJourneyIdAndStopSequenceLessThanEqualAndIsActiveIsTrueOrderByStopSequenceAsc(
      JourneyType journeyType, Long journeyId, Integer stopSequence);

  /**
   * The nearest earlier stop, strictly below stopSequence, or null when the given stop is the
   * first.
   */
  public VehicleNodeTracking
  findTopByJourneyTypeAndJourneyIdAndStopSequenceLessThanAndIsActiveIsTrueOrderByStopSequenceDesc(
      JourneyType journeyType, Long journeyId, Integer stopSequence);

  /**
   * Each Object[] holds journeyId, vehicleNumber, vehicleType, journeyType, commodityNature and
   * clientCode in that order. Because of the left joins, the trip and client columns are null when
   * the row is not a trip or has no matching trip or client. An unknown id gives an empty list.
   */
  @Query(
          nativeQuery = true,
          value =
                  "select vnt.journey_id as journeyId, "
                          + "vnt.vehicle_number as vehicleNumber, "
                          + "lht.vehicle_type as vehicleType, "
                          + "vnt.journey_type as journeyType, "
                          + "lht.commodity_nature as commodityNature, "
                          + "clt.code as clientCode "
                          + " from "
                          + "vehicle_node_tracking vnt "
                          + "left join line_haul_trip lht "
                          + "on vnt.journey_id = lht.id "
                          + "left join  Client clt "
                          + "on lht.client_id = clt.id "
                          + "where vnt.id = ?1 ")
  List<Object[]> getVehicleInfoFromTrackingId(Long vntId);

  /**
   * Placeholders are reversed against the Java order: ?1 is journeyType and ?2 is journeyId. MAX
   * over no matching rows yields SQL NULL, so the result is null rather than zero for an empty
   * journey.
   */
  @Query(
      nativeQuery = true,
      value = "select max(stop_sequence) from vehicle_node_tracking where journey_id = ?2 "
          + " and journey_type = ?1 and is_active = 1"
  )
  BigInteger findMaxStopSequenceByJourneyTypeAndJourneyIdAndIsActive(String journeyType, Long journeyId);

  /**
   * Returns null both when the id does not exist and when the row is inactive.
   */
  VehicleNodeTracking findByIdAndIsActiveIsTrue(Long vntID);



  @Query("select vnt from VehicleNodeTracking vnt , LineHaulTrip lht where " +
          "lht.id = vnt.journeyId  and vnt.journeyType = 'TRIP' and " +
          "lht.departureTimestamp is not null and " +
          "lht.arrivalTimestamp is null and " +
          "vnt.nodeId = :nodeId and " +
          "vnt.actualInTimestamp is not null and " +
          "vnt.actualOutTimestamp is null and  " +
          "lht.isActive = 1 and vnt.isActive = 1 and " +
          "vnt.nodeType = :nodeType and vnt.etd < (:etaMin)"
  )
  List<VehicleNodeTracking>
  findByNodeIdAndNodeTypeAndEtdLessThanAndActualInTimestampIsNotNullAndActualOutTimestampIsNullAndIsActiveIsTrue(
          @Param("nodeId") Long nodeId,
          @Param("nodeType") NodeType nodeType,
          @Param("etaMin") DateTime etaMin);

  /**
   * Results for several journeys come out ordered by stop sequence only, so stops of different
   * journeys interleave.
   */
  List<VehicleNodeTracking> findByJourneyTypeAndJourneyIdInAndIsActiveTrueOrderByStopSequenceAsc(
      JourneyType journeyType, List<Long> journeyIds);

  /**
   * The ETA comparison is strict, so a stop whose ETA equals currentTime is excluded.
   */
  List<VehicleNodeTracking> findByVehicleNumberAndNodeTypeAndNodeIdAndStopSequenceAndEtaGreaterThanAndIsActiveIsTrue(
      String vehicleNumber, NodeType pitstop, Long nexHubId, Integer stopSeq, DateTime currentTime
  );

  /**
   * Batch lookup of each listed journey's active stops at one node. A journey with no stop there
   * contributes nothing.
   */
  List<VehicleNodeTracking> findAllByJourneyTypeAndJourneyIdInAndNodeTypeAndNodeIdAndIsActiveIsTrue(
      JourneyType journeyType, List<Long> ids, NodeType pitstop, Long nodeId);

  List<VehicleNodeTracking> findAllByJourneyTypeAndJourneyIdInAndNodeTypeAndIsActiveIsTrue(
      JourneyType journeyType, List<Long> ids, NodeType pitstop);

  /**
   * Walks next_trip_relation backwards: for each id in LHTIds taken as the next journey, it
   * returns the active stops of the preceding journey at the given node. ?4 (nonTripJourneyType)
   * filters the next journey's type and ?5 (journeyType) the preceding journey's type. Both
   * relation and tracking must be active.
   */
  @Query(
          nativeQuery = true,
          value = "select vnt.* from vehicle_node_tracking vnt join "
                  + "next_trip_relation ntr on  "
                  + "vnt.is_active = 1 and ntr.is_active = 1 and "
                  + "vnt.journey_id = ntr.journey_id  and "
                  + "vnt.journey_type = ntr.journey_type "
                  + "where ntr.next_journey_id in (?1) "
                  + "and ntr.next_journey_type = ?4  and ntr.journey_type = ?5 "
                  + "and vnt.node_type = ?2 and vnt.node_id = ?3"
  )
  List<VehicleNodeTracking> getPreviousPlacementNonTripVNTsforHubAndLHTIds(
      List<Long> LHTIds, String hubNodeType, Long fromHubId, String nonTripJourneyType, String journeyType);


  /**
   * The caller supplies the ETD window (inclusive), so it spans 24 hours only if the caller makes
   * it so. The tracking is joined to non_trip by id alone, and active non-trips whose duty type
   * equals 'DRYRUN' are excluded. ?1 is the node type and ?2 the node id.
   */
  @Query(
          nativeQuery = true,
          value =
                  "select vnt.* "
                          + "from vehicle_node_tracking vnt join non_trip nt  "
                          + "on vnt.journey_id = nt.id and nt.is_active = 1 "
                          + "and nt.vehicle_duty_type != 'DRYRUN'  "
                          + "where vnt.is_active = 1 and vnt.node_id = ?2 and vnt.node_type = ?1 "
                          + "and vnt.etd between ?3 and ?4 ")
  List<VehicleNodeTracking> findAllNonTripTrackingForNodeWithETDInLast24Hrs(
      String pitstop, Long nodeId, Long startTime, Long endTime);

  /**
   * Joins NonTrip by id only and keeps active DRY_RUN duties scheduled to depart strictly after
   * the given time. Despite the findAll name the return type is a single entity, so Spring Data
   * throws IncorrectResultSizeDataAccessException on more than one match and returns null on none.
   */
  @Query("select vnt "
          + "from VehicleNodeTracking vnt, NonTrip nt "
          + "where vnt.journeyId = nt.id and  "
          + "nt.isActive = 1 and nt.vehicleDutyType = 'DRY_RUN'  "
          + "and vnt.isActive = 1 and vnt.nodeType = :nodeType "
          + "and vnt.nodeId = :nodeId and vnt.vehicleNumber = :vehicleNumber  "
          + "and nt.schDepartureTimestamp > :millis "
  )
  VehicleNodeTracking findAllManualDryRunForVehicleNumberAndNodeAndTimestamp(
      @Param("vehicleNumber") String vehicleNumber,
      @Param("nodeType") NodeType pitstop,
      @Param("nodeId") Long nodeId,
      @Param("millis") DateTime departureAfter);

  /**
   * Returns the journey's deactivated rows, for example stops replaced in an earlier plan.
   */
  List<VehicleNodeTracking> findByJourneyTypeAndJourneyIdAndIsActiveIsFalse(
      JourneyType journeyType, Long journeyId);

  /**
   * stopSequence is a primitive int, so it cannot be passed as null.
   */
  List<VehicleNodeTracking> findAllByJourneyIdInAndJourneyTypeAndNodeIdAndNodeTypeAndStopSequenceAndIsActiveIsTrue(
      List<Long> journeyIds, JourneyType journeyType, Long nodeId, NodeType nodeType, int stopSequence);

  /**
   * The inner query finds each journey's highest active stop sequence for the given type, and the
   * outer join keeps a row only if that last stop is at the given node. Example: journey 5 with
   * stops 0 to 3, stop 3 at node 9, is returned for node 9. If node 9 is only stop 2, journey 5
   * yields nothing.
   */
  @Query(
          nativeQuery = true,
          value =
                  "select vnt.* from vehicle_node_tracking vnt join "
                          + "(select journey_id, max(stop_sequence)  as ms "
                          + "from vehicle_node_tracking where journey_id in ( ?1 ) "
                          + "and journey_type = ?2 and vehicle_node_tracking.is_active = 1 "
                          + "GROUP BY journey_id ) as inner_query "
                          + "    on vnt.journey_id = inner_query.journey_id "
                          + "and vnt.stop_sequence = inner_query.ms "
                          + "and vnt.is_active = 1  and vnt.node_id = ?3 and vnt.node_type = ?4")
  List<VehicleNodeTracking> findLastPitstopAtLastSequenceForJourneyIdsAndJourneyTypeAndNodeIdAndNodeType(
      List<Long> journeyIds, String journeyType, Long nodeId, String nodeType);

  /**
   * Resolves the journey from one tracking id and returns all its active stops, last first. An
   * inactive or unknown id yields an empty list.
   */
  @Query(nativeQuery = true, value = "select vnt.* from vehicle_node_tracking as vnt " +
          " join  (select journey_id,journey_type from vehicle_node_tracking where id = ?1 and is_active =1) as singlevnt " +
          " on vnt.journey_id = singlevnt.journey_id and vnt.journey_type = singlevnt.journey_type " +
          " where vnt.is_active = 1  order by stop_sequence desc ")
  List<VehicleNodeTracking> findAllVehicleNodeTrackingsViaSingleVntIdOrderByStopSequenceDesc(Long vntID);

  /**
   * Inactive stops of one journey at one node, latest sequence first.
   */
  List<VehicleNodeTracking>
  findByJourneyTypeAndJourneyIdAndNodeTypeAndNodeIdAndIsActiveIsFalseOrderByStopSequenceDesc(
      JourneyType journeyType, Long journeyId, NodeType nodeType, Long nodeId);

  /**
   * Matches journey ids of every journey type, like findByJourneyIdInAndIsActiveIsTrue.
   */
  List<VehicleNodeTracking> findByJourneyIdInAndNodeTypeInAndIsActiveIsTrue(
      List<Long> journeyIds, List<NodeType> nodeTypeList);

  /**
   * Per journey, picks the active row at the greatest active stop sequence of that journey type,
   * giving one final stop per journey unless two active rows share that sequence.
   */
  @Query(
          nativeQuery = true,
          value = "select vnt.* from vehicle_node_tracking vnt join "
                  + "(select journey_id, max(stop_sequence) as ms  "
                  + "from vehicle_node_tracking where journey_id in ( ?1 ) "
                  + "and vehicle_node_tracking.journey_type = ?2  "
                  + "and vehicle_node_tracking.is_active = 1  "
                  + "GROUP BY journey_id) as inner_query "
                  + "on vnt.journey_id = inner_query.journey_id  "
                  + "and vnt.stop_sequence = inner_query.ms and vnt.is_active = 1 "
                  + "and vnt.journey_type = ?2")
  List<VehicleNodeTracking> findLastNodeTrackingForJourneyIdInAndJourneyType(
      List<Long> journeyIds, String journeyType);

  /**
   * Stops at the node whose actual arrival falls in the inclusive range.
   */
  List<VehicleNodeTracking> findByNodeIdAndNodeTypeAndActualInTimestampBetweenAndIsActiveIsTrue(
      Long nodeId, NodeType nodeType, DateTime fromTs, DateTime toTs);

  /**
   * Unlike most methods, active state is a parameter, so passing false returns deactivated rows.
   * Both sequence bounds are inclusive.
   */
  List<VehicleNodeTracking> findAllByJourneyTypeAndJourneyIdAndStopSequenceBetweenAndIsActiveOrderByStopSequence(
      JourneyType journeyType, Long journeyId, Integer start, Integer end, Boolean isActive);

  /**
   * Stops from start to the end of the journey, with the active state chosen by the caller.
   */
  List<VehicleNodeTracking> findAllByJourneyTypeAndJourneyIdAndStopSequenceGreaterThanEqualAndIsActiveOrderByStopSequence(
      JourneyType journeyType, Long journeyId, Integer start, Boolean isActive);

  /**
   * Stops from the beginning up to end inclusive, with the active state chosen by the caller.
   */
  List<VehicleNodeTracking> findAllByJourneyTypeAndJourneyIdAndStopSequenceLessThanEqualAndIsActiveOrderByStopSequence(
      JourneyType journeyType, Long journeyId, Integer end, Boolean isActive);

  /**
   * For each vehicle it takes the highest non-null global stop sequence among active rows, then
   * keeps that row only if it has an actual in or out time. Example: vehicle A's highest global
   * sequence is 42, but stop 42 has neither time, so A is absent from the result. The query does
   * not fall back to stop 41. Ties on the maximum return several rows.
   */
  @Query(
      nativeQuery = true,
      value = "select * from vehicle_node_tracking vnt "
          + " join (select vehicle_number, max(global_stop_sequence) as maxg"
          + " from vehicle_node_tracking"
          + " where global_stop_sequence is not null and vehicle_number in ( ?1 )"
          + " and is_active = 1 group by vehicle_number) data"
          + " on vnt.vehicle_number = data.vehicle_number and vnt.global_stop_sequence = data.maxg"
          + " and vnt.is_active = 1 and (vnt.actual_in_timestamp is not null or"
          + " vnt.actual_out_timestamp is not null)"
  )
  List<VehicleNodeTracking> findLastVisitedNode(Collection<String> vehicleNumbers);

  /**
   * Returns, for each given id, the active stop one sequence later in the same journey. Input ids
   * are not filtered on active. A journey with a gap in its sequence numbers, or a given last
   * stop, contributes no row, and results are not keyed by input, so callers must match them by
   * journey.
   */
  @Query(
      nativeQuery = true,
      value = "select vnt.* from vehicle_node_tracking as vnt " +
          "join ( " +
          "select * from vehicle_node_tracking " +
          "where id in ( ?1 )) as inner_vnt " +
          "on vnt.journey_id=inner_vnt.journey_id and " +
          "vnt.journey_type=inner_vnt.journey_type and " +
          "vnt.stop_sequence=inner_vnt.stop_sequence+1 and " +
          "vnt.is_active=1;")
  List<VehicleNodeTracking> getNextStopSequence(List<Long> vntIds);

  /**
   * Mirror of getNextStopSequence using stop_sequence minus 1. A given first stop (sequence 0) has
   * no match.
   */
  @Query(
      nativeQuery = true,
      value = "select vnt.* from vehicle_node_tracking as vnt " +
          "join ( " +
          "select * from vehicle_node_tracking " +
          "where id in ( ?1 )) as inner_vnt " +
          "on vnt.journey_id=inner_vnt.journey_id and " +
          "vnt.journey_type=inner_vnt.journey_type and " +
          "vnt.stop_sequence=inner_vnt.stop_sequence-1 and " +
          "vnt.is_active=1;")
  List<VehicleNodeTracking> getPrevStopSequence(List<Long> vntIds);

  /**
   * For each vehicle it picks the active stop-0 rows carrying an ETA and returns the one with the
   * smallest ETA, i.e. the first stop of its earliest journey. Two such rows sharing that ETA are
   * both returned.
   */
  @Query(
          nativeQuery = true,
          value =
                  "select vnt.* from vehicle_node_tracking vnt join (select vehicle_number,min(eta) as sint "
                          + "from vehicle_node_tracking where vehicle_number in ( ?1 ) "
                          + "and is_active = 1 and stop_sequence=0 and eta is not null GROUP BY vehicle_number) as inner_query "
                          + "on vnt.vehicle_number = inner_query.vehicle_number and "
                          + "vnt.eta = inner_query.sint and "
                          + "vnt.stop_sequence=0 and "
                          + " vnt.is_active = 1")
  List<VehicleNodeTracking> getFirstVntForVehicles(List<String> vehicleNumbers);

  /**
   * Lists vehicle numbers on tracking rows that differ from their trip's vehicle, restricted to
   * running trips (departed, not arrived, not closed, active). DISTINCT collapses a vehicle
   * appearing on several rows.
   */
  @Query(
          nativeQuery = true,
          value = "select DISTINCT vnt.vehicle_number from line_haul_trip lht "
                  + "join  vehicle_node_tracking vnt on lht.id = vnt.journey_id "
                  + "where vnt.is_active = 1 and vnt.journey_type = 'TRIP' and lht.is_active = 1 "
                  + "and  lht.departure_timestamp is not null and lht.arrival_timestamp is null "
                  + "and  lht.closed_timestamp is null and lht.vehicle_number <> vnt.vehicle_number ")
  List<String> findAllRunningTripVNTwithVehicleNumberMismatch();

  /**
   * The inner query finds each journey's highest stop sequence among rows of the given node type.
   * The outer join then matches on journey, type and sequence without repeating the node type
   * filter. ?1 is the id list, ?2 the node type and ?3 the journey type.
   */
  @Query(
          nativeQuery = true,
          value =
                  "select vnt.* from vehicle_node_tracking as vnt  " +
                          "inner join  " +
                          "(select max(stop_sequence) as last_stop_seq, journey_id  " +
                          "from vehicle_node_tracking  " +
                          "where journey_id in (?1) and node_type = ?2 and journey_type = ?3 and is_active = 1  " +
                          "group by journey_id)  as last_vnt " +
                          "on vnt.journey_id = last_vnt.journey_id and last_vnt.last_stop_seq = vnt.stop_sequence  " +
                          "and vnt.is_active = 1 and vnt.journey_type = ?3 "
  )
  List<VehicleNodeTracking> getLastNodeTrackingOfJourneys(
          List<Long> journeyIds, String nodeType, String journeyType);

  /**
   * Same shape as getLastNodeTrackingOfJourneys with MIN instead of MAX, so the last_stop_seq
   * alias holds the first matching stop sequence here.
   */
  @Query(
          nativeQuery = true,
          value =
                  "select vnt.* from vehicle_node_tracking as vnt  " +
                          "inner join  " +
                          "(select min(stop_sequence) as last_stop_seq, journey_id  " +
                          "from vehicle_node_tracking  " +
                          "where journey_id in (?1) and node_type = ?2 and journey_type = ?3 and is_active = 1  " +
                          "group by journey_id)  as last_vnt " +
                          "on vnt.journey_id = last_vnt.journey_id and last_vnt.last_stop_seq = vnt.stop_sequence  " +
                          "and vnt.is_active = 1 and vnt.journey_type = ?3 "
  )
  List<VehicleNodeTracking> getFirstNodeTrackingOfJourneysByNodeType(
          List<Long> journeyIds, String nodeType, String journeyType);

  /**
   * Variant of getLastNodeTrackingOfJourneys that repeats the node type and id filters on the
   * outer row. The placeholder order differs: ?1 journey type, ?2 node type, ?3 ids.
   */
  @Query(
          nativeQuery = true,
          value =
                  "select vnt.* from vehicle_node_tracking as vnt " +
                          "inner join (select journey_id, max(stop_sequence) as last_stop_seq " +
                          "from vehicle_node_tracking where is_active=1 and " +
                          "journey_type = ?1 and node_type = ?2 and journey_id in (?3) " +
                          "group by journey_id) as last_vnt " +
                          "on last_vnt.journey_id = vnt.journey_id and " +
                          "last_vnt.last_stop_seq = vnt.stop_sequence "
                          + "where vnt.is_active = 1 and vnt.journey_type = ?1 and " +
                          "vnt.node_type = ?2 and vnt.journey_id in (?3) ")
  List<VehicleNodeTracking> findLastNodeTrackingForJourneyIdInAndJourneyTypeAndNodeType(
          String journeyType, String nodeType, List<Long> journeyIds);

  /**
   * The last visited stop per journey is the greatest active stop sequence with an actual in time.
   * Journeys the vehicle has not reached any stop of are absent.
   */
  @Query(
          nativeQuery = true,
          value = "SELECT vnt.* FROM ( " +
                  "SELECT journey_id, journey_type, max(stop_sequence) as stop_sequence FROM vehicle_node_tracking WHERE journey_id in (?1) " +
                  "and journey_type = ?2 and actual_in_timestamp is not null " +
                  "and is_active = 1 group by journey_id, journey_type) as T1 " +
                  "INNER JOIN vehicle_node_tracking vnt ON vnt.journey_id = T1.journey_id " +
                  "and vnt.journey_type = ?2 " +
                  "and vnt.stop_sequence = T1.stop_sequence " +
                  "and vnt.is_active")
  List<VehicleNodeTracking> getLastVisitedNodeTracking(List<Long> journeyIds, String journeyType);

  @Modifying
  @Transactional
  @Query(
      nativeQuery = true,
      value = "update vehicle_node_tracking"
          + " set eta = ?2, etd = ?3, manual_expected_departure = ?4,"
          + " last_updated_timestamp = ?5 where id = ?1"
  )
  void updateEtaEtd(
      Long vntId, Long eta, Long etd, Long manualExpectedDeparture, Long lastUpdatedTs);

  /**
   * Unknown or inactive ids are silently skipped, so the result can be shorter than the input.
   */
  List<VehicleNodeTracking> findByIdInAndIsActiveTrue(List<Long> ids);

  /**
   * Returns the stop-0 rows with an actual out time of active trips in PLANNED or PLACED status
   * for a client code. This is the first stop that the vehicle has already left while the trip
   * status has not moved on.
   */
  @Query(
          nativeQuery = true,
          value = "SELECT vnt.* FROM line_haul_trip AS lht " +
                  "INNER JOIN vehicle_node_tracking AS vnt ON vnt.journey_id = lht.id and vnt.stop_sequence = 0 " +
                  "and vnt.actual_out_timestamp is not null " +
                  "INNER JOIN Client as ct ON ct.id=lht.client_id " +
                  "where ct.code = ?1 and vnt.is_active and lht.is_active and " +
                  "lht.trip_status  IN ('PLANNED', 'PLACED') and vnt.id is not null")
  List<VehicleNodeTracking> findPlacedPlannedTripsVNTWithCwhOut(String clientCode);

  /**
   * Fetches trip and non-trip stops in one query by pairing each id list with its journey type, so
   * equal ids in the two lists are not confused.
   */
  @Query(
      nativeQuery = true,
      value =
          "select  * from vehicle_node_tracking"
              + " where ((journey_type='TRIP' and journey_id in (?1))"
              + " or (journey_type='NON_TRIP' and journey_id in (?2)))"
              + " and is_active=1"
  )
  List<VehicleNodeTracking> findByTripIdInAndNonTripIdIn(List<Long> tripIds, List<Long> nonTripIds);

  /**
   * Every active stop ever recorded at the node, with no time bound.
   */
  List<VehicleNodeTracking> findByNodeIdEqualsAndNodeTypeEqualsAndIsActiveIsTrue(Long nodeId, NodeType nodeType);

  /**
   * Active stops of one node type whose ETA lies in the inclusive range.
   */
  List<VehicleNodeTracking> findByEtaIsBetweenAndNodeTypeAndIsActiveIsTrue(
      DateTime etaStart, DateTime etaEnd, NodeType nodeType);

  /**
   * This method and the three below share one shape, differing only in which timestamp (actual
   * out, actual in, ETD, ETA) must lie in the inclusive range.
   */
  List<VehicleNodeTracking> findByNodeIdAndNodeTypeAndVehicleNumberAndActualOutTimestampBetweenAndIsActiveIsTrue(
      Long nodeId, NodeType nodeType, String vehicleNumber, DateTime atmStart, DateTime atmEnd);

  List<VehicleNodeTracking> findByNodeIdAndNodeTypeAndVehicleNumberAndActualInTimestampBetweenAndIsActiveIsTrue(
      Long nodeId, NodeType nodeType, String vehicleNumber, DateTime atmStart, DateTime atmEnd);

  List<VehicleNodeTracking> findByNodeIdAndNodeTypeAndVehicleNumberAndEtdBetweenAndIsActiveIsTrue(
      Long nodeId, NodeType nodeType, String vehicleNumber, DateTime etdStart, DateTime etdEnd);

  List<VehicleNodeTracking> findByNodeIdAndNodeTypeAndVehicleNumberAndEtaBetweenAndIsActiveIsTrue(
      Long nodeId, NodeType nodeType, String vehicleNumber, DateTime etaStart, DateTime etaEnd);

  /**
   * The vehicle's latest stop by global sequence whether or not it was visited, in contrast to
   * findLastVisitedNode.
   */
  VehicleNodeTracking findTopByVehicleNumberAndIsActiveIsTrueOrderByGlobalStopSequenceDesc(String vehicleNumber);

  /**
   * Returns ids of PITSTOP stops at the hub on active RUNNING trips where in or out is still
   * missing: arriving trips have no in time, and trips present at the hub have an in time but no
   * out time. The Java argument ushHubId is bound as nodeId.
   */
  @Query(
      "select vnt.id from LineHaulTrip lht inner join VehicleNodeTracking vnt on lht.id = vnt.journeyId "
          + "and vnt.journeyType = 'TRIP' "
          + "where lht.isActive = 1 "
          + " and vnt.isActive = 1 "
          + " and lht.tripStatus = 'RUNNING' "
          + " and vnt.nodeId = :nodeId "
          + " and vnt.nodeType = 'PITSTOP' "
          + " and (vnt.actualInTimestamp is null or vnt.actualOutTimestamp is null)"
  )
  List<Long> findArrivingOrArrivedTripVntsAtHub(@Param("nodeId") Long ushHubId);

  /**
   * For each active trip, the first and last CLIENT_WAREHOUSE stops are found, and rows at the
   * listed nodes are kept when one of three conditions holds. Times use UNIX_TIMESTAMP() times
   * 1000, so the columns are epoch milliseconds. An ETA within the next 129600000 ms (36 h)
   * qualifies, as does leaving less than 3600000 ms (1 h) ago. Arriving within the last 86400000
   * ms (24 h) and not yet leaving also qualifies. Results are ordered by ETA.
   */
  @Query(nativeQuery = true, value =
          "SELECT * FROM " +
             "    vehicle_node_tracking vnta " +
             "        JOIN " +
             "    (SELECT  " +
             "         journey_id, " +
             "            MIN(stop_sequence) AS start_node, " +
             "            MAX(stop_sequence) AS end_node " +
             "    FROM " +
             "        vehicle_node_tracking " +
             "    WHERE " +
             "        node_type = 'CLIENT_WAREHOUSE' " +
             "            AND journey_type = 'TRIP'  " +
             "            AND is_active = 1 " +
             "    GROUP BY journey_id) vntb ON vnta.journey_id = vntb.journey_id " +
             " WHERE " +
             "    vnta.is_active = 1 AND " +
             "    (vnta.stop_sequence = vntb.start_node " +
             "        OR vnta.stop_sequence = vntb.end_node) AND vnta.node_id IN (?1) " +
             " AND ((vnta.eta BETWEEN (UNIX_TIMESTAMP() * 1000) AND (UNIX_TIMESTAMP() * 1000 + 129600000)) " +
             "        OR (UNIX_TIMESTAMP() * 1000 < vnta.actual_out_timestamp + 3600000) " +
             "       OR (vnta.actual_in_timestamp is not null AND vnta.actual_out_timestamp IS NULL AND vnta.actual_in_timestamp > UNIX_TIMESTAMP() * 1000 - 86400000 )) order by vnta.eta asc")
  List<VehicleNodeTracking> findStartAndEndWarehouse(List<Long> clientIds);


  /**
   * Each Object[] is [vnt_id, incoming_vnt_id]. A stop with sequence above 0 maps to itself. A
   * stop at sequence 0 maps to the last stop of its preceding journey from next_trip_relation.
   * Example: id 100 is stop 0 of trip 5, trip 4 precedes it, and trip 4's highest stop is id 88,
   * giving [100, 88]. A first stop with no predecessor gets null, and one with several
   * predecessors appears once per predecessor.
   */
  @Query(nativeQuery = true, value = "SELECT " +
          " a1.id as vnt_id, " +
          " if(a1.stop_sequence=0, c1.id, a1.id) as incoming_vnt_id " +
          " FROM " +
          " (select * from vehicle_node_tracking where id IN (?1) ) a1" +
          " LEFT JOIN" +
          " (select a.journey_id as journey_id, " +
          " a.journey_type as journey_type," +
          " b.journey_id as prev_journey_id," +
          " b.journey_type as prev_journey_type," +
          " max(c.stop_sequence) as last_sequence FROM (select * from vehicle_node_tracking where id IN (?1) ) a " +
          " LEFT JOIN next_trip_relation b " +
          " on a.journey_id = b.next_journey_id and a.journey_type = b.next_journey_type and a.is_active and b.is_active" +
          " LEFT JOIN vehicle_node_tracking c ON c.journey_id = b.journey_id and c.journey_type = b.journey_type" +
          " and c.is_active and b.is_active group by journey_id,prev_journey_id ) b1" +
          " ON a1.journey_id = b1.journey_id and a1.journey_type = b1.journey_type" +
          " LEFT JOIN vehicle_node_tracking c1 ON c1.journey_id = b1.prev_journey_id " +
          "and c1.journey_type = b1.prev_journey_type " +
          "and c1.stop_sequence = b1.last_sequence")
  List<Object[]> findIncomingVntMapping(List<Long> vntIds);

  /**
   * Keeps stops whose stay overlaps the window: left at or after start and arrived at or before
   * end. Rows missing either actual time never compare true and are dropped. Ties on arrival put
   * the higher stop sequence first.
   */
  @Query(nativeQuery = true, value = "select * from vehicle_node_tracking where "
          + "vehicle_number = ?1 and is_active = 1 "
          + "and actual_out_timestamp >= ?2 and actual_in_timestamp <= ?3 "
          + "order by actual_in_timestamp asc, stop_sequence desc")
  List<VehicleNodeTracking> findVntsForVehicleBetweenTimeDuration(String vehicleNumber, Long startTime, Long endTime);

  /**
   * Each Object[] is [journey_id, count]. Journey types are not separated, so a trip and a
   * non-trip with the same id are counted together. Journeys with no active rows are absent.
   */
  @Query(nativeQuery = true, value = "select journey_id, count(*) from vehicle_node_tracking " +
          "where journey_id in (?1) and is_active=1 group by journey_id")
  List<Object[]> findNumberOfNodesInJourney(List<Long> journeyIds);

  /**
   * Same count restricted to one journey type, avoiding the id overlap of the method above.
   */
  @Query(nativeQuery = true, value = "select journey_id, count(*) from vehicle_node_tracking " +
          "where journey_id in (?1) and journey_type = ?2 and is_active=1 group by journey_id")
  List<Object[]> findNumberOfNodesInJourneyByType(List<Long> journeyIds, String journeyType);

  /**
   * Earliest stop the vehicle left at or after the time, with id breaking ties. Returns null when
   * none exists.
   */
  @Query(nativeQuery = true, value = "select * from vehicle_node_tracking where "
          + "vehicle_number = ?1 and is_active = 1 "
          + "and actual_out_timestamp >= ?2 "
          + "order by actual_out_timestamp, id asc limit 1")
  VehicleNodeTracking getStartVntByTimeStamp(String vehicleNo, Long timeStamp);

  /**
   * Latest stop the vehicle arrived at on or before the time, with the highest id breaking ties.
   */
  @Query(nativeQuery = true, value = "select * from vehicle_node_tracking where "
          + "vehicle_number = ?1 and is_active = 1 "
          + "and actual_in_timestamp <= ?2 "
          + "order by actual_in_timestamp desc, id desc limit 1")
  VehicleNodeTracking getEndVntByTimeStamp(String vehicleNo, Long timeStamp);

  /**
   * Picks the departed stop with the highest id rather than the highest stop sequence. journey_id
   * is matched without a journey type.
   */
  @Query(nativeQuery = true, value = "select * from vehicle_node_tracking where journey_id = ?1"
          + " and is_active = 1 and actual_out_timestamp is not null order by id desc limit 1;")
  VehicleNodeTracking getCurrentVehicleNodeTracking(Long tripId);

  /**
   * Takes the pilot's active IN_PROGRESS activities and, across their active plans, the plan entry
   * with the highest node_sequence. Its tracking is returned if active. The entity is returned,
   * not a journey id, and null when no plan or active tracking matches.
   */
  @Query(nativeQuery = true, value = "select * from vehicle_node_tracking where id = (" +
          "select vehicle_node_tracking_id from pilot_activity_plan where pilot_activity_id in (" +
          "select id from pilot_activity where pilot_id = ?1 and activity_status='IN_PROGRESS' and is_active) " +
          "and is_active order by node_sequence desc limit 1) and is_active ")
  VehicleNodeTracking findJourneyIdByPilotId(Long pilotId);

  /**
   * Takes the highest-id TRIP row per journey with no active filter, so a deactivated row can be
   * returned. The parameter holds journey ids, not vehicle numbers.
   */
  @Query(nativeQuery = true, value = "select * from vehicle_node_tracking where id in (select max(id) from vehicle_node_tracking where journey_id in ?1 and journey_type = 'TRIP' group by journey_id)")
  List<VehicleNodeTracking> getLatestVehicleNodeTrackingForVehicles(List<Long> journeyIds);

}
