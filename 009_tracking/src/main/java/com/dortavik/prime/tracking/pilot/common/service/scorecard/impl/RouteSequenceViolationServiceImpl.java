/*
 * Scores a user or a hub by counting entries of the nested vntDtoList in the scorecard_journey
 * Elasticsearch index whose createdTime falls in an inclusive window, matched by createdBy or by
 * createdByHomeHub. The score and chart methods build a size-0 search with a nested aggregation: a
 * "Total" filter for the window, and inside it a "Filtered" filter. All of them share
 * getManualNodes to turn those bucket counts into a value and a text such as "3 cases". The
 * bar-chart methods repeat that search once per NodeAdditionStatus value. The report method
 * instead fetches whole journey documents and filters each entry again into
 * RouteSequenceViolationReport rows. Failures are logged and become a "--" score or a null result
 * instead of an exception.
 */
package com.dortavik.prime.tracking.pilot.common.service.scorecard.impl;

import com.dortavik.prime.tracking.pilot.common.constants.ChronosConstants;
import com.dortavik.prime.tracking.pilot.common.constants.scorecard.MetricsConstants;
import com.dortavik.prime.tracking.pilot.common.constants.scorecard.WeightageCalculationTextConstants;
import com.dortavik.prime.tracking.pilot.common.constants.scorecard.WeightageConstants;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.ChartDto;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.ReportWrapperDto;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.RouteSequenceViolationReport;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.UserSessionDto;
import com.dortavik.prime.tracking.pilot.common.enums.scorecard.NodeAdditionStatus;
import com.dortavik.prime.tracking.pilot.common.service.scorecard.PseScorecardUtilityService;
import com.dortavik.prime.tracking.pilot.common.service.scorecard.RouteSequenceViolationService;
import com.dortavik.prime.tracking.pilot.common.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.lucene.search.join.ScoreMode;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.filter.Filter;
import org.elasticsearch.search.aggregations.bucket.nested.Nested;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class RouteSequenceViolationServiceImpl implements RouteSequenceViolationService {

  /**
   * Client for every search in this class; each public query method sends its own request through
   * it.
   */
  @Autowired
  RestHighLevelClient elasticsearchClient;

  /**
   * Used to turn values read from search source maps (journeyId, createdBy, vntId) into Long.
   */
  @Autowired
  PseScorecardUtilityService pseScorecardUtilityService;

  // Reads the nested "Total" / "Filtered" counts; no matching nodes in range means no score
  private Pair<Double, String> getManualNodes(SearchRequest searchRequest) throws IOException {
    // Any IOException from the search goes to the caller, which catches it and logs it.
    SearchResponse searchResponse = elasticsearchClient.search(searchRequest);
    // Callers must build their aggregations under exactly the names "vntDtoList", "Total" and
    // "Filtered", or these lookups find nothing.
    Nested nested = searchResponse.getAggregations().get("vntDtoList");
    Filter Total = nested.getAggregations().get("Total");
    // An empty "Total" bucket returns (0.0, "--"), which differs from a real zero count shown as
    // "0 cases". For example, 12 entries in the window with 3 matching the inner filter give (3.0,
    // "3 cases").
    if (Total.getDocCount() == 0) {
      return new Pair<>(0.00, "--");
    }
    // "Filtered" is a sub-aggregation of "Total", so its count only covers entries already inside
    // the window and is never larger than the Total count.
    Filter Filtered = Total.getAggregations().get("Filtered");
    return new Pair<>((double) Filtered.getDocCount(),
        getScoreDisplay((double) Filtered.getDocCount()));
  }

  @Override
  public Pair<Double, String> getValueForPse(Long userId, Long startTime, Long endTime,
                                             String hubCode, List<UserSessionDto> sessionDtoList) {
    // Size 0 returns no hits, only aggregation counts. "Total" takes entries from anyone in
    // [startTime, endTime], and "Filtered" keeps those whose createdBy equals userId.
    SearchRequest searchRequest = new SearchRequest("scorecard_journey");
    SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
    searchSourceBuilder.size(0).aggregation(AggregationBuilders.nested("vntDtoList", "vntDtoList").subAggregation(
        AggregationBuilders.filter("Total", QueryBuilders.rangeQuery("vntDtoList.createdTime").gte(startTime).lte(endTime))
            .subAggregation(AggregationBuilders.filter("Filtered", QueryBuilders.termQuery("vntDtoList.createdBy", userId)))));
    searchRequest.source(searchSourceBuilder);
    try {
      return getManualNodes(searchRequest);
    } catch (ArithmeticException e) {
      return new Pair<>(0.00, "--");
    } catch (Exception e) {
      log.error("Error while retrieving manual node additions for user: {}, between {} and {}",
          userId, startTime, endTime);
      return new Pair<>(0.00, "--");
    }
  }

  @Override
  public Pair<Double, String> getValueForHub(String hubCode, Long startTime, Long endTime, Long userId, List<UserSessionDto> userSessionDtoList) {
    SearchRequest searchRequest = new SearchRequest("scorecard_journey");
    SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
    // "Total" keeps entries of this home hub inside the window. "Filtered" keeps only createdBy
    // values greater than 1, so entries with createdBy 1 or below, or with no createdBy, are not
    // counted.
    searchSourceBuilder.size(0).aggregation(AggregationBuilders.nested("vntDtoList", "vntDtoList").subAggregation(
        AggregationBuilders.filter("Total", QueryBuilders.boolQuery().
            must(QueryBuilders.termQuery("vntDtoList.createdByHomeHub", hubCode)).must(
            QueryBuilders.rangeQuery("vntDtoList.createdTime").gte(startTime).lte(endTime)))
            .subAggregation(AggregationBuilders.filter("Filtered", QueryBuilders.rangeQuery("vntDtoList.createdBy").gt(1)))));
    searchRequest.source(searchSourceBuilder);
    try {
      return getManualNodes(searchRequest);
    } catch (ArithmeticException e) {
      return new Pair<>(0.00, "--");
    } catch (Exception e) {
      log.error("Error while retrieving manual node additions for hub: {}, between {} and {}",
          hubCode, startTime, endTime);
      return new Pair<>(0.00, "--");
    }
  }

  @Override
  public ChartDto getBarChartData(Long userId, Long startTime, Long endTime, String hubCode,
                                  List<UserSessionDto> userSessionDtoList) {
    // Each status value needs one search, so one chart call sends as many requests as
    // NodeAdditionStatus has values.
    NodeAdditionStatus[] items = NodeAdditionStatus.values();
    List<String> labels = new ArrayList<>();
    List<Long> data = new ArrayList<>();

    for (NodeAdditionStatus type : items) {

      SearchRequest searchRequest = new SearchRequest("scorecard_journey");
      SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
      // The window applies in "Total". User and status apply together in "Filtered", so each count
      // covers one user and one status.
      searchSourceBuilder.size(0).aggregation(
          AggregationBuilders.nested("vntDtoList", "vntDtoList").subAggregation(
              AggregationBuilders.filter("Total", QueryBuilders.rangeQuery("vntDtoList.createdTime").gte(startTime).lte(endTime))
                  .subAggregation(AggregationBuilders.filter("Filtered", QueryBuilders.boolQuery().must(
                      QueryBuilders.termQuery("vntDtoList.createdBy", userId)).must(
                          QueryBuilders.termQuery("vntDtoList.nodeAdditionStatus", type))))));
      searchRequest.source(searchSourceBuilder);
      try {
        Double count = getManualNodes(searchRequest).getKey();
        // Statuses with a zero count are skipped, so labels and data stay paired index by index
        // and may both be empty. With counts 2, 0 and 5 for three statuses, the result is two
        // labels and data [2, 5].
        if (count != 0) {
          data.add(count.longValue());
          labels.add(type.getText());
        }
      } catch (Exception e) {
        log.error("Error while retrieving manual node additions for user: {}, between {} and {}",
            userId, startTime, endTime);
        return null;
      }
    }
    return new ChartDto(labels, data, "Cases", "No. of manual additions");
  }

  @Override
  public ChartDto getBarChartData(String hubCode, Long startTime, Long endTime) {
    NodeAdditionStatus[] items = NodeAdditionStatus.values();
    List<String> labels = new ArrayList<>();
    List<Long> data = new ArrayList<>();

    for (NodeAdditionStatus type : items) {
      SearchRequest searchRequest = new SearchRequest("scorecard_journey");
      SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
    // Hub variant: "Total" limits to the home hub and the window. "Filtered" needs a createdBy
    // that exists and is not 1, plus the current status.
    searchSourceBuilder.size(0).aggregation(
        AggregationBuilders.nested("vntDtoList", "vntDtoList").subAggregation(
            AggregationBuilders.filter("Total", QueryBuilders.boolQuery().
                must(QueryBuilders.termQuery("vntDtoList.createdByHomeHub", hubCode)).must(
                    QueryBuilders.rangeQuery("vntDtoList.createdTime").gte(startTime).lte(endTime)))
                .subAggregation(AggregationBuilders.filter("Filtered",
                    QueryBuilders.boolQuery().must(QueryBuilders.existsQuery("vntDtoList.createdBy"))
                        .mustNot(QueryBuilders.termQuery("vntDtoList.createdBy", 1))
                        .must(QueryBuilders.termQuery("vntDtoList.nodeAdditionStatus", type))))));
    searchRequest.source(searchSourceBuilder);
    try {
      Double count = getManualNodes(searchRequest).getKey();
      if (count != 0) {
        data.add(count.longValue());
        labels.add(type.getText());
      }
    } catch (Exception e) {
      log.error("Error while retrieving manual node additions for hub: {}, between {} and {}",
          hubCode, startTime, endTime);
      return null;
    }
  }
    return new ChartDto(labels, data, "Cases", "No. of manual additions");
  }

  @Override
  public String getScoreDisplay(Double... rawScore) {
    if (rawScore != null && rawScore[0] != null) {
      return Math.round(rawScore[0]) + " cases";
    } else {
      return "0 cases";
    }
  }

  @Override
  public String getDisplayName() {
    return "Route Sequence Violation";
  }

  @Override
  public Double getWeightageValue(String hubCode) {
    // The hubCode argument is not read, so every hub gets the same weight.
    return WeightageConstants.MANUAL_ADDITIONS;
  }

  @Override
  public String getWeightageText() {
    return WeightageCalculationTextConstants.MANUAL_NODES;
  }

  @Override
  public List<Double> getPerformanceCategories() {
    return MetricsConstants.MANUAL_NODES;
  }

  @Override
  public List<String> formatPerformanceCategories(List<Double> data) {
    // The list is copied into an ArrayList because singletonList is immutable and addAll would
    // fail on it. For input [5.0, 10.4] the result is ["Max", "5 cases", "10 cases"].
    List<String> formattedStringList = new ArrayList<>(Collections.singletonList("Max"));
    formattedStringList.addAll(data.stream().map(entry -> Math.round(entry) + " cases").collect(Collectors.toList()));
    return formattedStringList;
  }

  @Override
  public List<String> getExceptions() {
    // Returns null, not an empty list, so callers must handle null.
    return null;
  }

  @Override
  public List<Object> getJsonDataForPseQuery(int size, Long startTime, Long endTime, String hubCode, Long userId, List<UserSessionDto> userSessionDtoList) {

    // The source is limited to these fields, so each vntDtoList map in the hits holds only these
    // keys.
    String[] includeFields = new String[] {"vntDtoList.hubCode","vntDtoList.createdBy","vntDtoList.createdTime","vntDtoList.vntId",
    "vntDtoList.nodeAdditionReason","vntDtoList.nodeAdditionStatus","journeyId","tripCode","vehicleNumber","vntDtoList.createdByEmpCode","vntDtoList.createdByHomeHub"};

    List<Object>  output =  new ArrayList<>();
    SearchRequest searchRequest = new SearchRequest("scorecard_journey");
    SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
    // A userId of 0 switches to hub mode. The nested query matches journeys with at least one
    // matching entry, and size caps journeys, not entries, so the report can have more rows than
    // size.
    if(userId!=0) {
      searchSourceBuilder.size(size).query(QueryBuilders.nestedQuery("vntDtoList", QueryBuilders.boolQuery().must(QueryBuilders.termQuery("vntDtoList.createdBy", userId)).must(QueryBuilders.rangeQuery("vntDtoList.createdTime").gte(startTime).lte(endTime)), ScoreMode.Total)).fetchSource(includeFields, new String[] {});
    }else {
      // Hub mode: the entry needs a createdBy other than 1, a matching home hub and a createdTime
      // inside the window.
      searchSourceBuilder.size(size).query(QueryBuilders.nestedQuery("vntDtoList", QueryBuilders.boolQuery().must(QueryBuilders.existsQuery("vntDtoList.createdBy")).mustNot(QueryBuilders.termQuery("vntDtoList.createdBy", 1)).must(QueryBuilders.termQuery("vntDtoList.createdByHomeHub", hubCode)).must(QueryBuilders.rangeQuery("vntDtoList.createdTime").gte(startTime).lte(endTime)), ScoreMode.Total)).fetchSource(includeFields, new String[] {});
    }
    searchRequest.source(searchSourceBuilder);
    try {
      SearchResponse searchResponse = elasticsearchClient.search(searchRequest);
      SearchHit[] searchHits = searchResponse.getHits().getHits();
      for (SearchHit searchHit : searchHits) {
        List<Object> vntDtoList = (List<Object>) searchHit.getSourceAsMap().get("vntDtoList");
        Long journey_id = pseScorecardUtilityService.castObjectToLong(searchHit.getSourceAsMap().get("journeyId"));
        String tripCode = (String) searchHit.getSourceAsMap().get("tripCode");
        String vehicleNumber = (String) searchHit.getSourceAsMap().get("vehicleNumber");
        for (Object obj : vntDtoList) {
          HashMap vntDto = (HashMap) obj;
          String createdByHomeHub = (String) vntDto.get("createdByHomeHub");
          Long createdTime = (Long) vntDto.get("createdTime");
          // createdBy stays null when the field is missing, and the row filter below then treats
          // the entry as not matching.
          Long createdBy = null;
          if (vntDto.get("createdBy") != null) {
            createdBy = pseScorecardUtilityService.castObjectToLong(vntDto.get("createdBy"));
          }
          String createdByEmpCode = (String) vntDto.get("createdByEmpCode");
          // The query returns whole journey documents with every vntDtoList entry, so each entry
          // is filtered again here. With userId 0, entries are kept only when createdByHomeHub
          // equals hubCode and createdBy is present and not 1. Otherwise, entries are kept only
          // when createdBy equals userId.
          if ((createdTime >= startTime && createdTime <= endTime) && ((userId == 0 && (createdByHomeHub != null && createdByHomeHub.equals(hubCode)) && createdBy != null && createdBy != 1) || (userId != 0 && createdBy != null && createdBy.equals(userId)))) {
            RouteSequenceViolationReport routeSequenceViolationReport = new RouteSequenceViolationReport();
            routeSequenceViolationReport.setJourneyId(journey_id);
            // IST timestamp shown as "yyyy-MM-dd HH:mm:ss.SSS"
            String vntcreatedTime = new DateTime(createdTime).withZone(ChronosConstants.IST).toString();
            // The ISO text from Joda has a "T" between date and time and a "+05:30" suffix. Both
            // are stripped so the stored value has no offset and a space separator.
            vntcreatedTime = vntcreatedTime.replace("+05:30", "");
            vntcreatedTime = vntcreatedTime.replace("T", " ");
            routeSequenceViolationReport.setCreatedTime(vntcreatedTime);
            routeSequenceViolationReport.setHubCode((String) vntDto.get("hubCode"));
            routeSequenceViolationReport.setCreatedByHubCode(createdByHomeHub);
            routeSequenceViolationReport.setVehicleNumber(vehicleNumber);
            routeSequenceViolationReport.setTripCode(tripCode);
            routeSequenceViolationReport.setVntId(pseScorecardUtilityService.castObjectToLong(vntDto.get("vntId")));
            // Optional fields are set only when present, so missing values keep the report
            // object's defaults.
            if (vntDto.get("createdBy") != null) {
              routeSequenceViolationReport.setCreatedBy(pseScorecardUtilityService.castObjectToLong(vntDto.get("createdBy")));
            }
            if (vntDto.get("nodeAdditionReason") != null) {
              routeSequenceViolationReport.setManualAdditionReason((String) vntDto.get("nodeAdditionReason"));
            }
            if (vntDto.get("nodeAdditionStatus") != null) {
              routeSequenceViolationReport.setManualAdditionStatus((String) vntDto.get("nodeAdditionStatus"));
            }
            routeSequenceViolationReport.setCreatedByEmpCode(createdByEmpCode);
            // One row is added per matching entry, so one journey can produce several rows.
            output.add(routeSequenceViolationReport);
          }
        }
      }
    }catch (Exception e){
      // Any failure, including a cast error while reading a hit, discards all rows collected so
      // far and returns null.
      log.error("Error while retrieving query for placement data",e);
      return null;
    }
    // The rows are wrapped with the report's header list and returned as a single-element list.
    ReportWrapperDto reportWrapperDto = ReportWrapperDto.builder().reportData(output).headerList(RouteSequenceViolationReport.getHeaderDto()).build();
    return Arrays.asList(reportWrapperDto);
  }
}
