/*
 * Runs native MySQL queries over the POD tracking tables through the Hibernate Session unwrapped
 * from the injected EntityManager, and turns the rows into DTOs. It serves per-tracking document
 * counts, a paged and filtered desk list with matching status-wise counts, and a list and count of
 * PODs ready for dispatch. getWhereClause builds the shared WHERE prefix (active flag, time
 * window, clients, segments, hub, search), and each caller appends its own status, detention or
 * dispatch conditions before grouping, ordering and paging. getDocCount binds its id list as a
 * parameter; the other queries inline their filter values into the SQL text, passing free-text
 * inputs through escapeSql. The only state is the injected EntityManager.
 */
package com.dortavik.prime.tracking.vehicle.common.repository.mysql.custom;

import com.dortavik.prime.tracking.pilot.common.enums.planning.TripStatus;
import com.dortavik.prime.tracking.common.enums.vehicle.ClientBusinessType;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.ClientWarehouseType;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.PodProgress;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.TripPodStatus;
import com.dortavik.prime.tracking.common.util.Constants;
import com.dortavik.prime.tracking.vehicle.common.dto.pod.DispatchToPodDataDTO;
import com.dortavik.prime.tracking.vehicle.common.dto.pod.DocCountDto;
import com.dortavik.prime.tracking.vehicle.common.dto.pod.DocCountResultDto;
import com.dortavik.prime.tracking.vehicle.common.dto.pod.PodCountDto;
import com.dortavik.prime.tracking.vehicle.common.dto.pod.PodResultDetailsDto;
import com.dortavik.prime.tracking.vehicle.common.enums.SearchControl;
import com.dortavik.prime.tracking.vehicle.common.enums.pod.PODPfnStatus;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.transform.Transformers;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Repository
public class PodTrackingCustomRepository {

  private static final Logger log = LoggerFactory.getLogger(PodTrackingCustomRepository.class);

  /**
   * The delegate is cast to a Hibernate Session to reach createSQLQuery, so each query method
   * needs Hibernate as the JPA provider or the cast throws.
   */
  @Autowired EntityManager entityManager;

  /**
   * Returns null for a null or empty id list, and an empty list when no rows match. Because of the
   * inner join, a tracking id with no active document rows gets no entry. Example for tracking 7
   * with an ORIGIN APPROVED, a DESTINATION PENDING and a null-type MISSING document: pendingDocs
   * 2, approvedDocs 1, totalDocs 3, approvedLoadingDocs 1, pendingUnloadingDocs 1,
   * approvedUnloadingDocs 1, totalUnloadingDocs 2.
   */
  @Transactional
  public List<DocCountDto> getDocCount(List<Long> trackingIdList) {

    if (CollectionUtils.isEmpty(trackingIdList)) {
      return null;
    }
    // A null client_warehouse_type counts as DESTINATION (unloading) in every stage bucket.
    // MISSING counts toward pendingDocs but toward the approved stage buckets. A null pod_status
    // counts in pendingDocs but in no stage pending bucket, because IN never matches null.
    String queryString =
        "Select "
            + "sum(case when (b.pod_status is null or b.pod_status in ('PENDING', 'REJECTED', 'REQUIRED', 'MISSING')) then 1 else 0 end) as pendingDocs,"
            + "sum(case when b.pod_status ='APPROVED' then 1 else 0 end) as approvedDocs, "
            + "sum(case when b.pod_status = 'UPLOADED' then 1 else 0 end) as uploadedDocs, "
            + "count(distinct b.id) as totalDocs, "
            + "a.id as podTrackingId, "
            + "sum(CASE WHEN b.pod_status IN ('PENDING', 'REJECTED', 'REQUIRED') AND b.client_warehouse_type = 'ORIGIN' THEN 1 ELSE 0 END) AS  pendingLoadingDocs, "
            + "sum(CASE WHEN b.pod_status IN ('PENDING', 'REJECTED', 'REQUIRED') AND b.client_warehouse_type = 'TOUCHING' THEN 1 ELSE 0 END) AS pendingTouchingDocs, "
            + "sum(CASE WHEN b.pod_status IN ('PENDING', 'REJECTED', 'REQUIRED') AND (b.client_warehouse_type = 'DESTINATION' OR b.client_warehouse_type IS NULL) THEN 1 ELSE 0 END) AS pendingUnloadingDocs, "
            + "sum(CASE WHEN b.pod_status IN ('APPROVED', 'MISSING') AND b.client_warehouse_type = 'ORIGIN' THEN 1 ELSE 0 END) AS approvedLoadingDocs, "
            + "sum(CASE WHEN b.pod_status IN ('APPROVED', 'MISSING') AND b.client_warehouse_type = 'TOUCHING' THEN 1 ELSE 0 END) AS approvedTouchingDocs, "
            + "sum(CASE WHEN b.pod_status IN ('APPROVED', 'MISSING') AND (b.client_warehouse_type = 'DESTINATION' OR b.client_warehouse_type IS NULL) THEN 1 ELSE 0 END) AS approvedUnloadingDocs, "
            + "sum(CASE WHEN b.client_warehouse_type = 'ORIGIN' THEN 1 ELSE 0 END) AS totalLoadingDocs, "
            + "sum(CASE WHEN b.client_warehouse_type = 'TOUCHING' THEN 1 ELSE 0 END) AS totalTouchingDocs, "
            + "sum(CASE WHEN (b.client_warehouse_type = 'DESTINATION' OR b.client_warehouse_type IS NULL) THEN 1 ELSE 0 END) AS totalUnloadingDocs "
            + "from pod_tracking_v4 as a "
            + "inner join pod_document_tracking_v4 as b on a.id = b.pod_tracking_id "
            + "where a.id in (:trackingIdList) "
            + "and a.is_active = 1 and b.is_active = 1 "
            + "group by a.id";
    SQLQuery sqlQuery = ((Session) entityManager.getDelegate()).createSQLQuery(queryString);
    // Hibernate expands the list into the IN clause as bound values.
    sqlQuery.setParameterList("trackingIdList", trackingIdList);
    // aliasToBean sets each column alias on the DocCountResultDto property of the same name, so
    // every alias in the query must match a property exactly; renaming one on either side breaks
    // the mapping.
    sqlQuery.setResultTransformer(Transformers.aliasToBean(DocCountResultDto.class));

    List<DocCountResultDto> resultSets = sqlQuery.list();
    List<DocCountDto> dtoList = new ArrayList<>(resultSets.size());
    if (!CollectionUtils.isEmpty(resultSets)) {
      // Each group has at least one joined row, and every SUM has an ELSE 0, so the aggregate
      // getters are non-null here; longValue() turns the returned numeric type into the long the
      // builder takes.
      resultSets.forEach(
          resultSet ->
              dtoList.add(
                  DocCountDto.builder()
                      .pendingDocs(resultSet.getPendingDocs().longValue())
                      .approvedDocs(resultSet.getApprovedDocs().longValue())
                      .uploadedDocs(resultSet.getUploadedDocs().longValue())
                      .totalDocs(resultSet.getTotalDocs().longValue())
                      .podTrackingId(resultSet.getPodTrackingId().longValue())
                      .pendingLoadingDocs(resultSet.getPendingLoadingDocs().longValue())
                      .pendingTouchingDocs(resultSet.getPendingTouchingDocs().longValue())
                      .pendingUnloadingDocs(resultSet.getPendingUnloadingDocs().longValue())
                      .approvedLoadingDocs(resultSet.getApprovedLoadingDocs().longValue())
                      .approvedTouchingDocs(resultSet.getApprovedTouchingDocs().longValue())
                      .approvedUnloadingDocs(resultSet.getApprovedUnloadingDocs().longValue())
                      .totalLoadingDocs(resultSet.getTotalLoadingDocs().longValue())
                      .totalTouchingDocs(resultSet.getTotalTouchingDocs().longValue())
                      .totalUnloadingDocs(resultSet.getTotalUnloadingDocs().longValue())
                      .build()));
    }
    return dtoList;
  }

  /**
   * Unlike getDocCount, an empty or null id list returns an empty list. No is_active condition is
   * applied, so inactive trackings are returned as well.
   */
  @Transactional
  public List<PodResultDetailsDto> findAllPodTrackingWithIds(List<Long> podTrackingIds) {

    if (!CollectionUtils.isEmpty(podTrackingIds)) {
      StringBuilder queryBuilder = new StringBuilder();
      // The image and document joins add no selected columns but multiply rows per tracking; the
      // group by pt.id added below collapses them back to one row per tracking.
      queryBuilder.append(
          "Select pt.id as id, pt.journey_id as journeyId, pt.vehicle_number as vehicleNumber, "
              + "pt.trip_code as tripCode, lhtt.responsible_hub as responsileHubId, "
              + "lht.closed_timestamp as tripEndTime, lht.trip_status as tripStatus, "
              + "pt.mapping_complete_timestamp as mappingCompleteTimestamp, "
              + "clt.code as clientCode ,  pt.segment as businessType from pod_tracking_v4 as pt "
              + "left join pod_image_tracking as pit on pt.id = pit.pod_tracking_id "
              + "left join line_haul_trip as lht on pt.journey_id = lht.id "
              + "left join line_haul_trip_track as lhtt on pt.journey_id = lhtt.id "
              + "left join Client as clt on clt.id = pt.client_id "
              + "left join pod_document_tracking_v4 as pdt on pt.id = pdt.pod_tracking_id ");

      // The ids are Longs, so toString yields plain digits; they are inlined into the IN list
      // rather than bound.
      String clauseBuilder =
          " where pt.id in ( "
              + podTrackingIds.stream().map(Object::toString).collect(Collectors.joining(","))
              + ")";
      // The query is assembled as select, then where, then group by; HAVING or ORDER BY text must
      // go after the group by.
      StringBuilder sqlQueryBuilder =
          new StringBuilder(queryBuilder) // NOPMD
              .append(clauseBuilder)
              .append(" group by pt.id ");

      log.info("getting pod details by pod ids - {}", sqlQueryBuilder.toString());

      SQLQuery sqlQuery =
          ((Session) entityManager.getDelegate()).createSQLQuery(sqlQueryBuilder.toString());
      sqlQuery.setResultTransformer(Transformers.aliasToBean(PodResultDetailsDto.class));
      return sqlQuery.list();
    }
    return new ArrayList<>();
  }

  /**
   * Pages are 1-based: pageNo 3 with pageSize 20 gives "Limit 40, 20", and if either value is null
   * no limit is added. from and to must be non-null, because getWhereClause calls getMillis on
   * them. Results keep only trackings with no PFN creation timestamp, newest update first.
   */
  @Transactional
  public List<PodResultDetailsDto> findAllPodTrackingWithFilters(
      List<TripStatus> tripStatus,
      List<Integer> clientIds,
      DateTime from,
      DateTime to,
      TripPodStatus tripPodStatus,
      Long responsibleHubId,
      List<ClientBusinessType> segment,
      String searchParam,
      SearchControl searchControl,
      List<PodProgress> substatus,
      ClientWarehouseType clientWarehouseType,
      Integer pageNo,
      Integer pageSize) {
    StringBuilder queryBuilder = new StringBuilder();
    queryBuilder.append(
        "Select pt.id as id, pt.journey_id as journeyId, pt.vehicle_number as vehicleNumber, "
            + "pt.trip_code as tripCode, lhtt.responsible_hub as responsileHubId, "
            + "lhtt.is_acknowledged as isAcknowledged, lhtt.acknowledged_by as acknowledgedBy, lht.closed_timestamp as tripEndTime, "
            + "lht.trip_status as tripStatus, lhtt.acknowledge_time as acknowledgeTime, "
            + "pt.mapping_complete_timestamp as mappingCompleteTimestamp, "
            + "clt.code as clientCode ,  pt.segment as businessType, "
            + "pt.last_updated_timestamp AS lastUpdatedTimestamp "
            + "from pod_tracking_v4 as pt "
            + "left join pod_image_tracking as pit on pt.id = pit.pod_tracking_id "
            + "left join line_haul_trip as lht on pt.journey_id = lht.id "
            + "left join line_haul_trip_track as lhtt on pt.journey_id = lhtt.id "
            + "left join Client as clt on clt.id = pt.client_id "
            + "left join pod_document_tracking_v4 as pdt on pt.id = pdt.pod_tracking_id ");
    // Passing true, true filters on pt.last_updated_timestamp and adds pdt.is_active, which this
    // query's pdt join makes valid.
    StringBuilder clauseBuilder =
        getWhereClause(
                tripStatus,
                clientIds,
                from,
                to,
                responsibleHubId,
                segment,
                searchParam,
                searchControl,
                true, true)
            .append(" and pfn_creation_timestamp is null ");
    // The detention filter narrows which document rows reach the group, so the HAVING aggregates
    // below count only documents of the chosen warehouse stage.
    clauseBuilder.append(getDetentionFilter(tripPodStatus, clientWarehouseType));
    String unmappedImagesCondition = " (pt.mapping_complete_timestamp is null) ";
    String mappedImagesCondition = " (pt.mapping_complete_timestamp is not null) ";
    String completeApprovalCondition = " (pt.complete_approval_timestamp is not null) ";
    String notCompleteApprovalCondition = " (pt.complete_approval_timestamp is null) ";
    // With the left join, a tracking with no image has pit.id null, so this count is 0. Inactive
    // images map to null and are not counted.
    String imageUploadedCondition =
        "count(distinct (case when (pit.is_active = 1 or pit.is_active is null) then pit.id else null end)) ";
    String pendingPodCondition =
        "sum(case when (pdt.pod_status is null or pdt.pod_status in ('PENDING', 'REJECTED', 'REQUIRED')) then 1 else 0 end)";
    String uploadedPodCondition =
        "sum(case when pdt.pod_status  = ('UPLOADED') then 1 else 0 end)";
    String approvedPodCondition =
        "sum(case when pdt.pod_status  in ('APPROVED', 'MISSING') then 1 else 0 end)";
    // Documents with a null pod_status make != yield null, so they are not counted either; "= 0"
    // holds when every joined document is MISSING or has no status.
    String allMissingCondition =
        "sum(case when pdt.pod_status  != ('MISSING') then 1 else 0 end)";
    StringBuilder havingClauseBuilder = new StringBuilder();
    // Status conditions use aggregates over a tracking's rows, so they go in HAVING after the
    // group by; a null tripPodStatus adds no HAVING at all.
    if (null != tripPodStatus) {
      switch (tripPodStatus) {
        case PENDING:
          havingClauseBuilder.append("(");
          // An empty substatus or a two-element one means either pending substate: images mapped,
          // or no active image. Example: [NO_ACTION] keeps only trackings with zero images; any
          // list containing INCOMPLETE keeps only mapped ones.
          if (CollectionUtils.isEmpty(substatus) || substatus.size() == 2) {
            havingClauseBuilder
                .append("(")
                .append(mappedImagesCondition)
                .append(" or (")
                .append(imageUploadedCondition)
                .append(" = 0 ))");
          } else {
            if (substatus.contains(PodProgress.NO_ACTION)
                && !substatus.contains(PodProgress.INCOMPLETE)) {
              havingClauseBuilder.append(imageUploadedCondition).append(" = 0");
            } else if (substatus.contains(PodProgress.INCOMPLETE)) {
              havingClauseBuilder.append(mappedImagesCondition);
            }
          }
          havingClauseBuilder.append(" and ");
          // Every PENDING branch also needs at least one pending, rejected, required or
          // status-less document.
          havingClauseBuilder.append(pendingPodCondition).append("> 0)");
          break;
        // UPLOADED needs at least one active image, plus either an uploaded document or images
        // still not mapped.
        case UPLOADED:
          havingClauseBuilder
              .append(" (( ")
              .append(uploadedPodCondition)
              .append("> 0 ) OR ")
              .append(unmappedImagesCondition)
              .append(") and ")
              .append(imageUploadedCondition)
              .append(" > 0");
          break;
        // APPROVED matches mapped trackings with an approved or missing document, or trackings
        // whose documents are all MISSING.
        case APPROVED:
          havingClauseBuilder
              .append(" ((")
              .append(approvedPodCondition)
              .append("> 0 and ")
              .append(mappedImagesCondition)
              .append(" ) or ")
              .append(allMissingCondition)
              .append("= 0) ");
          // complete_approval_timestamp is a plain tracking column, so the substatus split goes
          // into WHERE, not HAVING. Only a one-element [COMPLETE] or [INCOMPLETE] adds a
          // condition; both or neither leave it unfiltered.
          if( null != substatus && substatus.contains(PodProgress.COMPLETE) && substatus.size() == 1){
            clauseBuilder.append(" and ").append(completeApprovalCondition);
          }
          if( null != substatus && substatus.contains(PodProgress.INCOMPLETE) && substatus.size() == 1){
            clauseBuilder.append(" and ").append(notCompleteApprovalCondition);
          }
          break;
      }
    }
    StringBuilder sqlQueryBuilder =
        new StringBuilder(queryBuilder) // NOPMD
            .append(clauseBuilder)
            .append(" group by pt.id ");
    if (havingClauseBuilder.length() != 0) {
      sqlQueryBuilder.append(" having ").append(havingClauseBuilder);
    }
    // Sorts by the select alias lastUpdatedTimestamp, which MySQL resolves in ORDER BY.
    sqlQueryBuilder.append(" ORDER BY lastUpdatedTimestamp DESC ");
    // Example: pageNo 1 and pageSize 50 give "Limit 0, 50".
    if (null != pageNo && null != pageSize) {
      sqlQueryBuilder.append(" Limit ").append(((pageNo - 1) * pageSize)).append(", ")
          .append(pageSize);
    }
    log.info("query for pod desk {}", sqlQueryBuilder.toString());
    SQLQuery sqlQuery =
        ((Session) entityManager.getDelegate()).createSQLQuery(sqlQueryBuilder.toString());
    // Each alias in the select list must match a PodResultDetailsDto property name.
    sqlQuery.setResultTransformer(Transformers.aliasToBean(PodResultDetailsDto.class));
    return sqlQuery.list();
  }

  /**
   * Returns one row of distinct tracking counts per status over the same filters as the desk list,
   * so the tab totals match it. The inner join to documents leaves out trackings without
   * documents. Example: a tracking with no image and a REJECTED document counts under pending and
   * totalPods.
   */
  @Transactional
  public List<PodCountDto> getStatusWiseCountWithFilters(
      List<TripStatus> tripStatus,
      List<Integer> clientIds,
      DateTime from,
      DateTime to,
      Long responsibleHubId,
      List<ClientBusinessType> segment,
      String searchParam,
      SearchControl searchControl,
      ClientWarehouseType clientWarehouseType) {
    StringBuilder queryBuilder = new StringBuilder();
    queryBuilder.append(
        "select count(distinct (case when (((pit.id  is null) or (pt.mapping_complete_timestamp is not null)) and "
            + "(pdt.pod_status is null or pdt.pod_status IN ('PENDING', 'REJECTED', 'REQUIRED'))) then pt.id else null end)) "
            + "as pending, "
            + "count(distinct (case when ((pt.mapping_complete_timestamp is null or (pdt.pod_status  = 'UPLOADED')) and "
            + "pit.id is not null");
    // With a warehouse type, an image counts as uploaded only when it is linked to the same
    // document row, so uploads are counted per stage.
    if (clientWarehouseType != null) {
      queryBuilder.append(" AND pit.pod_document_tracking_id = pdt.id ");
    }
    // noMissingPods counts trackings having at least one document whose status is not MISSING.
    queryBuilder.append(") then pt.id else null end)) as uploaded, "
        + "count(distinct (case when (pt.mapping_complete_timestamp is not null and pdt.pod_status in ('APPROVED', 'MISSING')) then pt.id else null end)) as approved , "
        + "count(distinct (case when pdt.pod_status != 'MISSING' then pt.id else null end)) as noMissingPods, "
        + "count(distinct pt.id) as totalPods from pod_tracking_v4 as pt "
        + "inner join pod_document_tracking_v4 as pdt on pt.id = pdt.pod_tracking_id "
        + "left join pod_image_tracking as pit on pt.id = pit.pod_tracking_id "
        + "left join line_haul_trip_track as lhtt on pt.journey_id = lhtt.id "
        + "left join line_haul_trip as lht on pt.journey_id = lht.id ");
    StringBuilder clauseBuilder =
        getWhereClause(
                tripStatus, clientIds, from, to, responsibleHubId, segment, searchParam, searchControl, true, true)
            .append(" and pfn_creation_timestamp is null ");
    // Keeps rows with an active image or none. A tracking whose only image rows are inactive loses
    // all its joined rows and drops out of every count.
    clauseBuilder.append(" and (pit.is_active = 1 or pit.is_active is null) ");
    // The one-argument overload adds only the warehouse condition, because these counts span every
    // status.
    clauseBuilder.append(getDetentionFilter(clientWarehouseType));
    StringBuilder sqlQueryBuilder =
        new StringBuilder(queryBuilder) // NOPMD
            .append(clauseBuilder);
    log.info("query for getStatusWiseCountWithFilters {}", sqlQueryBuilder.toString());
    SQLQuery sqlQuery =
        ((Session) entityManager.getDelegate()).createSQLQuery(sqlQueryBuilder.toString());
    // Aliases pending, uploaded, approved, noMissingPods and totalPods must match PodCountDto
    // property names.
    sqlQuery.setResultTransformer(Transformers.aliasToBean(PodCountDto.class));
    return sqlQuery.list();
  }

  /**
   * Shared by the dispatch list and count queries. The conditions refer to the pft, ppr and lhtt
   * aliases, so each caller must join those tables under those names. Passing false, false skips
   * the pdt condition and makes the time window use the derived PFN and relation timestamp.
   */
  private String getWhereConditionForPodToDispatchDataGetQuery(
      List<Integer> clientIds,
      DateTime from,
      DateTime to,
      Long responsibleHubId,
      String fromLocation,
      Long fromLocationId,
      PODPfnStatus podPfnStatus,
      List<ClientBusinessType> segment,
      String searchParam,
      SearchControl searchControl) {

    // When no hub is given, the from-location id serves as the hub filter.
    if (null == responsibleHubId) {
      responsibleHubId = fromLocationId;
    }

    StringBuilder whereClauseBuilder =
        new StringBuilder(
            getWhereClause(
                null, clientIds, from, to, responsibleHubId, segment, searchParam, searchControl, false, false));
    // Matches an approved relation, and when a from-location is given, one whose destination is
    // that location.
    StringBuilder approvedPodCondition = new StringBuilder(" (approval_action = 'APPROVED'");
    if (!StringUtils.isEmpty(fromLocation)) {
      approvedPodCondition.append(" and to_location = '").append(escapeSql(fromLocation)).append("'");
    }
    approvedPodCondition.append(") ");
    // No location: no PFN yet, or approved. A location outside Constants.POD_LOCATIONS: no PFN (at
    // the hub if known), approved to here, or a pending PFN sent from here. A location in that
    // set: only pending PFNs from here or approvals to here.
    if (StringUtils.isEmpty(fromLocation)) {
      whereClauseBuilder.append(" and (pfn_id is null or ").append(approvedPodCondition).append(")");
    } else if (!Constants.POD_LOCATIONS.contains(fromLocation)) {
      whereClauseBuilder.append(" and ((pfn_id is null ");
      if (null != responsibleHubId) {
        whereClauseBuilder.append(" and lhtt.responsible_hub = ").append(responsibleHubId);
      }
      whereClauseBuilder
          .append(") or ")
          .append(approvedPodCondition);
      whereClauseBuilder
          .append(" or (pfn_id is not null and pft.status = 'PENDING' and from_location = '")
          .append(escapeSql(fromLocation))
          .append("') )");
    } else {
      whereClauseBuilder
      .append(" and ((pfn_id is not null and pft.status = 'PENDING' and from_location = '")
      .append(escapeSql(fromLocation))
      .append("') or ")
      .append(approvedPodCondition)
      .append(")");
    }
    // Whatever the branch, only fully approved trackings are ready for dispatch.
    whereClauseBuilder.append(" and complete_approval_timestamp is not null ");
    // NO_ACTION: no relation, or the relation is approved. REJECTED: relation rejected. CREATED:
    // relation present but not acted on. A null status adds no condition.
    if (PODPfnStatus.NO_ACTION.equals(podPfnStatus)) {
      whereClauseBuilder.append(" AND (ppr.id IS NULL OR ppr.approval_action = 'APPROVED') ");
    } else if (PODPfnStatus.REJECTED.equals(podPfnStatus)) {
      whereClauseBuilder.append(" AND (ppr.id IS NOT NULL AND ppr.approval_action = 'REJECTED') ");
    } else if (PODPfnStatus.CREATED.equals(podPfnStatus)) {
      whereClauseBuilder.append(" AND (ppr.id IS NOT NULL AND ppr.approval_action IS NULL) ");
    }
    return whereClauseBuilder.toString();
  }

  /**
   * Dispatch list, newest activity first. pageNumber 0 turns paging off; pageNumber 2 with
   * pageSize 10 appends "limit 10 offset 10".
   */
  @Transactional
  public List<DispatchToPodDataDTO> getPodToDispatchWithFilters(
      List<Integer> clientIds,
      DateTime from,
      DateTime to,
      Long responsibleHubId,
      String fromLocation,
      Long fromLocationId,
      PODPfnStatus podPfnStatus,
      List<ClientBusinessType> segment,
      String searchParam,
      SearchControl searchControl,
      int pageNumber,
      int pageSize) {

    // The lastPpr subquery picks the highest active relation id per tracking, so ppr is that
    // tracking's latest relation. The CASE repeats the one in getWhereClause, so sorting and the
    // time window use the same timestamp.
    String getQueryForPodToDispatch = "Select pt.id as id, pt.journey_id as journeyId"
        + ", pt.vehicle_number as vehicleNumber, "
        + " pt.trip_code as tripCode, lhtt.responsible_hub as responsibleHubId "
        + ", (CASE WHEN pft.id IS NULL THEN pt.last_updated_timestamp WHEN "
        + "pft.id IS NOT NULL AND ppr.approval_action IS NULL THEN pft.last_updated_timestamp "
        + "ELSE ppr.action_taken_timestamp END) as lastUpatedTimeStamp "
        + ", pt.complete_approval_timestamp as  completeApprovalTimestamp, "
        + "pft.from_location as fromLocation, pft.to_location as toLocation, "
        + " pt.pfn_id as pfnId "
        + "from pod_tracking_v4  as pt "
        + " LEFT JOIN (SELECT max(id) AS last_id, pod_tracking_id FROM pfn_pod_relation_v4 "
        + "WHERE is_active = 1 "
        + " GROUP BY pod_tracking_id) AS lastPpr ON pt.id = lastPpr.pod_tracking_id "
        + " left join pfn_pod_relation_v4 as ppr ON pt.id = ppr.pod_tracking_id AND ppr.id = "
        + "lastPpr.last_id "
        + " left join pfn_tracking_v4 as pft on pt.pfn_id = pft.id "
        + " left join line_haul_trip_track as  lhtt on pt.journey_id = lhtt.id  "
        + getWhereConditionForPodToDispatchDataGetQuery(clientIds, from, to,
        responsibleHubId, fromLocation, fromLocationId, podPfnStatus, segment, searchParam,
        searchControl);
    // Appended after the WHERE text, so only acknowledged trips are listed.
    getQueryForPodToDispatch += " and lhtt.is_acknowledged is true ORDER BY lastUpatedTimeStamp DESC ";
    if (pageNumber != 0) {
      getQueryForPodToDispatch +=
          " limit " + pageSize + " offset " + (pageNumber - 1) * pageSize;
    }
    log.info("pod to dispatch list query - {}", getQueryForPodToDispatch);
    SQLQuery sqlQuery = ((Session) entityManager.getDelegate()).createSQLQuery(getQueryForPodToDispatch);

    // With no result transformer, each row is an Object[] in select-list order. The indices 0 to 9
    // and the BigInteger and String casts must follow the column order and the types the driver
    // returns; reordering the select list breaks them.
    List<Object> results = (List<Object>) sqlQuery.list();
    List<DispatchToPodDataDTO> dispatchToPodDataDTOs = new ArrayList<>();
    for (Object result : results) {
      DispatchToPodDataDTO dispatchToPodDataDTO = new DispatchToPodDataDTO();
      dispatchToPodDataDTO.setId(((BigInteger) ((Object[]) result)[0]));
      dispatchToPodDataDTO.setJourneyId(((BigInteger) ((Object[]) result)[1]));
      dispatchToPodDataDTO.setVehicleNumber(((String) ((Object[]) result)[2]));
      dispatchToPodDataDTO.setTripCode(((String) ((Object[]) result)[3]));
      dispatchToPodDataDTO.setResponsibleHubId(((BigInteger) ((Object[]) result)[4]));
      dispatchToPodDataDTO.setLastUpatedTimeStamp(((BigInteger) ((Object[]) result)[5]));
      dispatchToPodDataDTO.setCompleteApprovalTimeStamp(((BigInteger) ((Object[]) result)[6]));
      dispatchToPodDataDTO.setFromLocation(((String) ((Object[]) result)[7]));
      dispatchToPodDataDTO.setToLocation(((String) ((Object[]) result)[8]));
      dispatchToPodDataDTO.setPfnId(((BigInteger) ((Object[]) result)[9]));
      dispatchToPodDataDTOs.add(dispatchToPodDataDTO);
    }
    return dispatchToPodDataDTOs;
  }

  /**
   * Counts rows for the same filters as getPodToDispatchWithFilters, without ordering or paging.
   * Here ppr is joined on the tracking's current pfn_id, not on the latest relation.
   */
  public Integer getPodToDispatchCounts(
      List<Integer> clientIds,
      DateTime from,
      DateTime to,
      Long responsibleHubId,
      String fromLocation,
      Long fromLocationId,
      PODPfnStatus podPfnStatus,
      List<ClientBusinessType> segment,
      String searchParam,
      SearchControl searchControl) {
    String getCountQueryForPodToDispatch =
        " select count(*) from pod_tracking_v4 as pt "
            + "left join line_haul_trip_track as  lhtt on pt.journey_id = lhtt.id  "
            + " left join pfn_pod_relation_v4 as ppr on  pt.pfn_id = ppr.pfn_tracking_id and pt.id = ppr.pod_tracking_id  left join pfn_tracking_v4 as pft on pt.pfn_id = pft.id "
            + getWhereConditionForPodToDispatchDataGetQuery(clientIds, from, to,
            responsibleHubId, fromLocation, fromLocationId, podPfnStatus, segment, searchParam,
            searchControl);
    // A bare truthy check, requiring a non-zero acknowledged flag as the list query does with "is
    // true".
    getCountQueryForPodToDispatch += " and lhtt.is_acknowledged";
    // count(*) comes back as a BigInteger and is narrowed to int.
    BigInteger podToDispatchCount =
        (BigInteger)
            entityManager.createNativeQuery(getCountQueryForPodToDispatch).getSingleResult();
    return podToDispatchCount.intValue();
  }

  /**
   * Always starts with "Where pt.is_active = 1"; every later condition begins with "and", so
   * callers append further "and ..." text. from and to must be non-null. Their epoch milliseconds
   * are compared with the timestamp columns by between, which includes both ends.
   */
  private StringBuilder getWhereClause(
      List<TripStatus> tripStatus,
      List<Integer> clientIds,
      DateTime from,
      DateTime to,
      Long responsibleHubId,
      List<ClientBusinessType> segment,
      String searchParam,
      SearchControl searchControl,
      Boolean isPodDocumentTrackingJoinPresent, Boolean podLastUpdatedTimeStampFilter) {
    StringBuilder clauseBuilder = new StringBuilder();
    clauseBuilder.append("Where pt.is_active = 1 ");
    if (Boolean.TRUE.equals(podLastUpdatedTimeStampFilter)) {
      clauseBuilder
          .append(" and (pt.last_updated_timestamp between ")
          .append(from.getMillis())
          .append(" and ")
          .append(to.getMillis())
          .append(")");
    } else {
      // With the flag off, the window applies to the PFN update time or the latest relation's
      // action time, falling back to the tracking's own time when there is no PFN; it needs the
      // pft and ppr aliases.
      clauseBuilder.append(
          " and ((CASE WHEN pft.id IS NULL THEN pt.last_updated_timestamp WHEN pft.id IS NOT NULL AND ppr.approval_action IS NULL THEN "
              + "pft.last_updated_timestamp ELSE ppr.action_taken_timestamp END) between ")
          .append(from.getMillis())
          .append(" and ")
          .append(to.getMillis())
          .append(")");
    }

    if (Boolean.TRUE.equals(isPodDocumentTrackingJoinPresent)) {
      // Valid only when the caller's query joins documents as pdt.
      clauseBuilder.append("and pdt.is_active = 1");
    }
    // Enum names are quoted and joined with "','", so two statuses X and Y become "in ('X','Y')".
    // A null list skips the condition.
    if (null != tripStatus) {
      clauseBuilder.append(" and lht.trip_status in ('");
      clauseBuilder.append(
          tripStatus.stream().map(Enum::toString).collect(Collectors.joining("','")));
      clauseBuilder.append("')");
    }
    // Client ids are integers and are inlined; a null or empty list applies no client filter.
    if (!CollectionUtils.isEmpty(clientIds)) {
      clauseBuilder.append(" and pt.client_id in (");
      clauseBuilder.append(clientIds.stream().map(Object::toString).collect(Collectors.joining(",")));
      clauseBuilder.append(")");
    }
    if (!CollectionUtils.isEmpty(segment)) {
      clauseBuilder.append(" and pt.segment in ('");
      clauseBuilder.append(segment.stream().map(Object::toString).collect(Collectors.joining("','")));
      clauseBuilder.append("')");
    }
    // The hub id is a Long and is inlined directly.
    if (null != responsibleHubId) {
      clauseBuilder.append(" and ( lhtt.responsible_hub=").append(responsibleHubId).append(" )");
    }
    // Needs both values. TRIP_CODE matches anywhere in the trip code via like, VEHICLE_NUMBER
    // needs an exact match, and any other control adds nothing.
    if (null != searchControl && null != searchParam) {
      if (SearchControl.TRIP_CODE.equals(searchControl)) {
        clauseBuilder.append(" and pt.trip_code like '%").append(escapeSql(searchParam)).append("%'");
      } else if (SearchControl.VEHICLE_NUMBER.equals(searchControl)) {
        clauseBuilder.append(" and pt.vehicle_number = '").append(escapeSql(searchParam)).append("'");
      }
    }
    return clauseBuilder;
  }

  // Escapes a value for use inside a single-quoted MySQL string literal.
  private static String escapeSql(String value) {
    // Backslashes are doubled first, then each quote is doubled: O'Brien becomes O''Brien, and a\b
    // becomes a\\b.
    return value.replace("\\", "\\\\").replace("'", "''");
  }

  /**
   * A null warehouse type returns an empty string, so no status condition is added either.
   * DESTINATION also matches documents with no warehouse type, as getDocCount's unloading buckets
   * do. The status part limits document rows to the ones the HAVING branch for that status
   * examines, and for UPLOADED it ties the image to the same document.
   */
  private String getDetentionFilter(
      TripPodStatus tripPodStatus, ClientWarehouseType clientWarehouseType) {
    String query = "";
    if (null == clientWarehouseType) {
      return query;
    }
    if (ClientWarehouseType.DESTINATION.equals(clientWarehouseType)) {
      query =
          query
              + " AND (pdt.client_warehouse_type = '"
              + clientWarehouseType
              + "' OR pdt.client_warehouse_type IS NULL)";
    } else {
      query = query + " AND pdt.client_warehouse_type = '" + clientWarehouseType + "'";
    }
    if (TripPodStatus.APPROVED.equals(tripPodStatus)) {
      query = query + " AND pdt.pod_status IN ('APPROVED', 'MISSING') ";
    } else if (TripPodStatus.PENDING.equals(tripPodStatus)) {
      query = query + "AND pdt.pod_status IN ('PENDING', 'REJECTED', 'REQUIRED') ";
    } else if (TripPodStatus.UPLOADED.equals(tripPodStatus)) {
      query = query + " AND pit.id IS NOT NULL AND pit.pod_document_tracking_id = pdt.id ";
    }
    return query;
  }

  /**
   * Applies the same warehouse rule as the two-argument overload, with no status condition.
   */
  private String getDetentionFilter(ClientWarehouseType clientWarehouseType) {
    String query = "";
    if (null == clientWarehouseType) {
      return query;
    }
    if (ClientWarehouseType.DESTINATION.equals(clientWarehouseType)) {
      query =
          query
              + " AND (pdt.client_warehouse_type = '"
              + clientWarehouseType
              + "' OR pdt.client_warehouse_type IS NULL)";
    } else {
      query = query + " AND pdt.client_warehouse_type = '" + clientWarehouseType + "'";
    }
    return query;
  }
}
