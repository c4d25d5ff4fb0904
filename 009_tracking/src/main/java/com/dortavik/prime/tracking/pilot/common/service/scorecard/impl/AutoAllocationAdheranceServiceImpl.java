/*
 * Computes auto-allocation adherence scores, role-wise bar charts and a detail report from the
 * "scorecard_journey" Elasticsearch index. Each score or chart method builds the same aggregation
 * chain: journey vnt entries filtered by arrival time, then activities at the hub that were
 * auto-allocated, then those auto allocations that were not adhered to. It passes that chain to
 * one private helper, which reads the buckets by name and turns the two counts into a percentage
 * and a display string. The user variants count only breaches recorded against the given user,
 * while the hub variants count every breach. The report method fetches raw journey documents
 * instead and flattens them into AutoAllocationReport rows, filtering again in Java.
 */
package com.dortavik.prime.tracking.pilot.common.service.scorecard.impl;

import static org.elasticsearch.index.query.QueryBuilders.boolQuery;
import static org.elasticsearch.index.query.QueryBuilders.nestedQuery;
import static org.elasticsearch.index.query.QueryBuilders.rangeQuery;
import static org.elasticsearch.index.query.QueryBuilders.termQuery;
import static org.elasticsearch.search.aggregations.AggregationBuilders.filter;
import static org.elasticsearch.search.aggregations.AggregationBuilders.nested;

import com.dortavik.prime.tracking.pilot.common.constants.scorecard.ChartCategorizationConstants;
import com.dortavik.prime.tracking.pilot.common.constants.scorecard.MetricsConstants;
import com.dortavik.prime.tracking.pilot.common.constants.scorecard.WeightageCalculationTextConstants;
import com.dortavik.prime.tracking.pilot.common.constants.scorecard.WeightageConstants;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.AutoAllocationReport;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.ChartDto;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.ReportWrapperDto;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.UserSessionDto;
import com.dortavik.prime.tracking.pilot.common.service.scorecard.AutoAllocationAdheranceService;
import com.dortavik.prime.tracking.pilot.common.service.scorecard.PseScorecardUtilityService;
import com.dortavik.prime.tracking.pilot.common.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.lucene.search.join.ScoreMode;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.bucket.filter.Filter;
import org.elasticsearch.search.aggregations.bucket.nested.Nested;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AutoAllocationAdheranceServiceImpl implements AutoAllocationAdheranceService {

  private static final Logger log = LoggerFactory.getLogger(AutoAllocationAdheranceServiceImpl.class);

  /**
   * Shared by every query method; each search call blocks until Elasticsearch answers.
   */
  @Autowired RestHighLevelClient elasticsearchClient;

  /**
   * Used only by the report method, to turn source values such as ids and timestamps into Long.
   */
  @Autowired
  PseScorecardUtilityService utilityService;

  /**
   * Walks the aggregation tree that the callers build, so the bucket names used here must match
   * theirs exactly. For example, 40 auto-allocated activities with 6 not adhered give (40 - 6) *
   * 100 / 40 = 85.0, shown as "85%".
   */
  private Pair<Double, String> getAutoAllocationAdherance(SearchRequest searchRequest)
      throws IOException {
    SearchResponse response = elasticsearchClient.search(searchRequest);
    // An aggregation name that does not match yields null here and then a NullPointerException,
    // which the callers' generic catch blocks handle.
    Nested nested = response.getAggregations().get("vntDtoList");
    Filter filtered = nested.getAggregations().get("Filtered");
    nested = filtered.getAggregations().get("activityDtoList");
    Filter autoAllocated = nested.getAggregations().get("AutoAllocated");
    // Counts nested activity documents, not top-level journey documents, so one journey can add
    // several to this total.
    Long totalAutoAllocated = autoAllocated.getDocCount();
    // The "AutoAdhered" bucket holds the auto allocations that were not adhered to
    Filter notAutoAdhered = autoAllocated.getAggregations().get("AutoAdhered");

    // With no auto allocations the score is 100 but the display is "--". The bar chart methods
    // read "--" as "no data" and drop that role, and this early return also keeps the division
    // below from running with a zero divisor.
    if (totalAutoAllocated == 0) {
      return new Pair<>(100d, "--");
    }
    Long totalAutoAdhered = totalAutoAllocated - notAutoAdhered.getDocCount();
    Double value = totalAutoAdhered * 100d / totalAutoAllocated;
    return new Pair<Double, String>(value, getScoreDisplay(value));
  }

  @Override
  public Pair<Double, String> getValueForPse(
      Long userId,
      Long startTime,
      Long endTime,
      String hubCode,
      List<UserSessionDto> sessionDtoList) {
    // The not-adhered bucket is limited to breaches whose aaBreachedBy equals userId. The score is
    // therefore all auto allocations at the hub, minus those this user breached, as a share of all
    // auto allocations at the hub.
    SearchRequest searchRequest = new SearchRequest("scorecard_journey");
    SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
    // Size 0 returns no hits, only the aggregation counts that the helper reads. The arrival time
    // range is inclusive at both ends.
    searchSourceBuilder.size(0)
        .aggregation(nested("vntDtoList", "vntDtoList")
            .subAggregation(filter("Filtered", rangeQuery("vntDtoList.arrivalTime")
                .gte(startTime).lte(endTime))
                .subAggregation(nested("activityDtoList", "vntDtoList.activityDtoList")
                .subAggregation(filter("AutoAllocated", boolQuery()
                    .must(termQuery("vntDtoList.activityDtoList.startHubCode", hubCode))
                    .must(termQuery("vntDtoList.activityDtoList.isAutoAllocated", "true")))
                    .subAggregation(
                        filter("AutoAdhered", boolQuery()
                            .must(termQuery("vntDtoList.activityDtoList.isAutoAdhered",
                                "false"))
                            .must(termQuery("vntDtoList.activityDtoList.aaBreachedBy", userId)))
                    )
            ))));

    searchRequest.source(searchSourceBuilder);
    // An ArithmeticException yields a score of 0 shown as "0%". Any other failure is logged and
    // falls through to a score of 0 shown as "--".
    try {
      return getAutoAllocationAdherance(searchRequest);
    }
    catch (ArithmeticException e) {
      return new Pair<>((double) 0, getScoreDisplay((double) 0));
    }
    catch (Exception e) {
      log.error("Error while retrieving auto allocation adherance for user: {}, between {} and {}", userId, startTime, endTime, e);
    }
    return new Pair<>((double) 0, "--");
  }

  @Override
  public Pair<Double, String> getValueForHub(
      String hubCode,
      Long startTime,
      Long endTime,
      Long userId,
      List<UserSessionDto> userSessionDtoList) {
    // Same aggregation chain as the user variant, but the not-adhered bucket has no breacher term,
    // so every non-adhered auto allocation at the hub counts against the score.
    SearchRequest searchRequest = new SearchRequest("scorecard_journey");
    SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
    searchSourceBuilder.size(0)
        .aggregation(nested("vntDtoList", "vntDtoList")
            .subAggregation(filter("Filtered", rangeQuery("vntDtoList.arrivalTime")
                .gte(startTime).lte(endTime))
                .subAggregation(nested("activityDtoList", "vntDtoList.activityDtoList")
                .subAggregation(filter("AutoAllocated", boolQuery()
                    .must(termQuery("vntDtoList.activityDtoList.startHubCode", hubCode))
                    .must(termQuery("vntDtoList.activityDtoList.isAutoAllocated", "true")))
                    .subAggregation(filter("AutoAdhered",
                        termQuery("vntDtoList.activityDtoList.isAutoAdhered", "false"))
            )))));

    searchRequest.source(searchSourceBuilder);
    try {
      return getAutoAllocationAdherance(searchRequest);
    }
    catch (ArithmeticException e) {
      return new Pair<>((double) 0, getScoreDisplay((double) 0));
    }
    catch (Exception e) {
      log.error("Error while retrieving auto allocation adherance for hub: {}, between {} and {}", hubCode, startTime, endTime, e);
    }
    return new Pair<>((double) 0, "--");
  }

  @Override
  public ChartDto getBarChartData(Long userId, Long startTime, Long endTime, String hubCode, List<UserSessionDto> userSessionDtoList) {
    // Runs one search for each pilot role, so the chart costs as many round trips as there are
    // roles. Labels and data stay index-aligned because both are appended together.
    List<String> pilotRoles = ChartCategorizationConstants.PILOT_ROLES;

    List<String> labels = new ArrayList<>();
    List<Long> data = new ArrayList<>();
    for (String pilotRole : pilotRoles) {
      String pr;
      // The role code "DD" is queried under the stored term "DOUBLE_DRIVER", while the chart label
      // keeps the short code. Every other role is queried as written.
      switch (pilotRole) {
        case "DD":
          pr = "DOUBLE_DRIVER";
          break;
        default:
          pr = pilotRole;
      }
      SearchRequest searchRequest = new SearchRequest("scorecard_journey");
      SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
      // Adds a pilotRole term to the AutoAllocated filter, and limits the not-adhered bucket to
      // breaches by userId, as in getValueForPse.
      searchSourceBuilder.size(0)
          .aggregation(nested("vntDtoList", "vntDtoList")
              .subAggregation(filter("Filtered", rangeQuery("vntDtoList.arrivalTime")
                  .gte(startTime).lte(endTime))
                  .subAggregation(nested("activityDtoList", "vntDtoList.activityDtoList")
                  .subAggregation(filter("AutoAllocated", boolQuery()
                      .must(termQuery("vntDtoList.activityDtoList.startHubCode", hubCode))
                      .must(termQuery("vntDtoList.activityDtoList.isAutoAllocated", "true"))
                      .must(termQuery("vntDtoList.activityDtoList.pilotRole", pr)))
                      .subAggregation(
                          filter("AutoAdhered", boolQuery()
                              .must(termQuery("vntDtoList.activityDtoList.isAutoAdhered", "false"))
                              .must(termQuery("vntDtoList.activityDtoList.aaBreachedBy", userId))
              ))))));
      searchRequest.source(searchSourceBuilder);
      try {
        Pair<Double, String> value = getAutoAllocationAdherance(searchRequest);
        // Roles with no auto allocations return "--" and are left out of the chart entirely. Other
        // roles add their rounded score, so 85.5 becomes 86.
        if (!value.getValue().equals("--")) {
          labels.add(pilotRole);
          data.add(Math.round(value.getKey()));
        }
      } catch (Exception e) {
        log.error("Error while retrieving auto allocation adherance for user: {}, between {} and {}", userId, startTime, endTime);
        // One failed role discards the roles already collected, and the whole chart comes back as
        // null.
        return null;
      }
    }
    return new ChartDto(labels, data, "Percentage", "Percentage of AA compliance (Role wise)");
  }

  @Override
  public ChartDto getBarChartData(String hubCode, Long startTime, Long endTime) {
    List<String> pilotRoles = ChartCategorizationConstants.PILOT_ROLES;

    List<Long> data = new ArrayList<>();
    List<String> labels = new ArrayList<>();
    for (String pilotRole : pilotRoles) {
      String pr;
      switch (pilotRole) {
        case "DD":
          pr = "DOUBLE_DRIVER";
          break;
        default:
          pr = pilotRole;
      }
      SearchRequest searchRequest = new SearchRequest("scorecard_journey");
      SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
      searchSourceBuilder.size(0)
          .aggregation(nested("vntDtoList", "vntDtoList")
              .subAggregation(filter("Filtered", rangeQuery("vntDtoList.arrivalTime")
                  .gte(startTime).lte(endTime))
                  .subAggregation(nested("activityDtoList", "vntDtoList.activityDtoList")
                  .subAggregation(filter("AutoAllocated", boolQuery()
                      .must(termQuery("vntDtoList.activityDtoList.startHubCode", hubCode))
                      .must(termQuery("vntDtoList.activityDtoList.isAutoAllocated", "true"))
                      .must(termQuery("vntDtoList.activityDtoList.pilotRole", pr)))
                      .subAggregation(
                          filter("AutoAdhered", boolQuery()
                              .must(termQuery("vntDtoList.activityDtoList.isAutoAdhered", "false"))
              ))))));
      searchRequest.source(searchSourceBuilder);
      try {
        Pair<Double, String> value = getAutoAllocationAdherance(searchRequest);
        if (!value.getValue().equals("--")) {
          labels.add(pilotRole);
          data.add(Math.round(value.getKey()));
        }
      } catch (Exception e) {
        log.error("Error while retrieving auto allocation adherance for hub: {}, between {} and {}", hubCode, startTime, endTime);
        return null;
      }
    }
    return new ChartDto(labels, data, "Percentage", "Percentage of AA compliance (Role wise)");
  }

  @Override
  public String getScoreDisplay(Double... value) {
    if (value == null || value[0] == null) {
      return null;
    }
    return Math.round(value[0]) + "%";
  }

  @Override
  public String getDisplayName() {
    return "Auto Allocation Adherance";
  }

  @Override
  public Double getWeightageValue(String hubCode) {
    // The weight is the same constant whatever hubCode is passed.
    return WeightageConstants.AUTO_ALLOCATION_ADHERANCE;
  }

  @Override
  public String getWeightageText() {
    return WeightageCalculationTextConstants.AUTO_ALLOCATION;
  }

  @Override
  public List<Double> getPerformanceCategories() {
    return MetricsConstants.AUTO_ALLOCATION;
  }

  @Override
  public List<String> formatPerformanceCategories(List<Double> categories) {
    // Each category threshold is rounded and given a percent sign, so 92.6 becomes "93%".
    return categories.stream().map(x -> Math.round(x) + "%").collect(Collectors.toList());
  }

  @Override
  public List<String> getExceptions() {
    // Returns null rather than an empty list, so callers must check for null.
    return null;
  }

  @Override
  public List<Object> getJsonDataForPseQuery(int size, Long startTime, Long endTime, String hubCode, Long userId, List<UserSessionDto> userSessionDtoList) {

    // Restricts the fetched _source to these paths, so only these fields appear in each hit's
    // source map.
    String[] headers = new String[]{
        "vntDtoList.activityDtoList.activityId",
        "vntDtoList.activityDtoList.startHubCode",
        "vntDtoList.activityDtoList.pilotRole",
        "vehicleNumber",
        "vntDtoList.activityDtoList.isAutoAllocated",
        "vntDtoList.activityDtoList.pilotName",
        "vntDtoList.activityDtoList.pilotHomeHub",
        "vntDtoList.activityDtoList.pilotEmpCode",
        "vntDtoList.activityDtoList.isAutoAdhered",
        "vntDtoList.activityDtoList.manualAllocationReason",
        "vntDtoList.activityDtoList.aaBreachedByName",
        "vntDtoList.activityDtoList.aaBreachedByEmpCode",
        "vntDtoList.vntId",
        "vntDtoList.arrivalTime"
    };


    List<Object> output = new ArrayList<>();

    SearchRequest searchRequest = new SearchRequest("scorecard_journey");
    SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
    // The nested query selects journeys that have at least one vnt in the time window holding an
    // activity at the hub. The source still returns every vnt and activity of those journeys, so
    // the loops below filter again.
    searchSourceBuilder.size(size)
        .query(nestedQuery("vntDtoList",
            boolQuery()
                .must(rangeQuery("vntDtoList.arrivalTime").gte(startTime).lte(endTime))
                .must(nestedQuery("vntDtoList.activityDtoList",
                    termQuery("vntDtoList.activityDtoList.startHubCode", hubCode), ScoreMode.Total)),
            ScoreMode.Total))
        .fetchSource(headers, new String[]{});

    searchRequest.source(searchSourceBuilder);

    try {
      SearchResponse response = elasticsearchClient.search(searchRequest);

      SearchHit[] searchHits = response.getHits().getHits();

      for (SearchHit searchHit : searchHits) {
        // The casts assume vntDtoList is a list of maps and that activityDtoList, where present,
        // is a list of maps.
        List<Object> objects = (List<Object>) searchHit.getSourceAsMap().get("vntDtoList");
        String vehicleNumber = (String) searchHit.getSourceAsMap().get("vehicleNumber");
        for (Object object : objects) {
          HashMap vntMap = (HashMap) object;
          List<Object> activities = (List<Object>) vntMap.get("activityDtoList");
          // vnt entries without activities are skipped before their arrival time is read.
          if (activities == null) {
            continue;
          }
          // Re-applies the same inclusive window as the query, because other vnt entries in a
          // matching journey can fall outside it. A missing arrival time also skips the entry.
          Long arrivalTime = vntMap.get("arrivalTime") != null ? utilityService.castObjectToLong(vntMap.get("arrivalTime")) : null;
          if (arrivalTime == null || arrivalTime < startTime || arrivalTime > endTime) {
            continue;
          }
          // vntId and vehicleNumber apply to every activity row built from this vnt entry.
          Long vntId = utilityService.castObjectToLong(vntMap.get("vntId"));
          for (Object activity : activities) {
            AutoAllocationReport report = new AutoAllocationReport();

            HashMap map = (HashMap) activity;
            Long activityId = utilityService.castObjectToLong(map.get("activityId"));
            report.setActivityId(activityId);
            report.setVehicleNumber(vehicleNumber);
            String hub = (String) map.get("startHubCode");
            report.setStartHub(hub);
            String pilotRole = (String) map.get("pilotRole");
            report.setPilotRole(pilotRole);
            report.setPilotName((String) map.get("pilotName"));
            report.setPilotHomeHub((String) map.get("pilotHomeHub"));
            report.setPilotEmpCode((String) map.get("pilotEmpCode"));
            Boolean isAutoAllocated = (Boolean) map.get("isAutoAllocated");
            report.setIsAutoAllocated(isAutoAllocated);
            Boolean isAutoAdhered = (Boolean)map.get("isAutoAdhered");
            report.setIsAutoAdhered(isAutoAdhered);
            String manualAllocationReason = (String)map.get("manualAllocationReason");
            report.setManualAllocationReason(manualAllocationReason);
            report.setVntId(vntId);
            report.setBreachedByName((String)map.get("aaBreachedByName"));
            report.setBreachedByEmpCode((String)map.get("aaBreachedByEmpCode"));
            // Activities that started at another hub are built and then dropped, since a matching
            // journey can contain them.
            if (!report.getStartHub().equals(hubCode)) continue;
            output.add(report);
          }
        }
      }
    }
    catch (Exception e) {
      // Any failure in the search or the row mapping discards the rows built so far, and the
      // method returns null.
      log.error("Error while retrieving query for auto allocation ", e);
      return null;
    }

    // Wraps the rows with the report's header definitions and returns them as a one-element list.
    ReportWrapperDto reportWrapperDto = ReportWrapperDto.builder()
        .reportData(output)
        .headerList(AutoAllocationReport.getHeaderDto())
        .build();
    return Arrays.asList(reportWrapperDto);
  }
}
