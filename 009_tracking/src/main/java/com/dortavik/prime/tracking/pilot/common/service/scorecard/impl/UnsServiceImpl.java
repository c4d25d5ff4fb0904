/*
 * Computes a hub's UNS-per-pilot-trip ratio and a row-level UNS report from duty documents in the
 * Elasticsearch index scorecard_duty, where each duty holds nested trips and each trip holds
 * nested uns entries. getValueForHub counts in-window trips and their uns entries through a chain
 * of filter and nested aggregations, divides the two counts, and pairs the ratio with text built
 * by getScoreDisplay. getJsonDataForPseQuery fetches matching duty documents and flattens each uns
 * entry of each in-window trip into one UnsReport row. Several other methods return this metric's
 * fixed display name, weightage value and text, and performance categories.
 */
package com.dortavik.prime.tracking.pilot.common.service.scorecard.impl;

import com.dortavik.prime.tracking.pilot.common.constants.ChronosConstants;
import com.dortavik.prime.tracking.pilot.common.constants.scorecard.MetricsConstants;
import com.dortavik.prime.tracking.pilot.common.constants.scorecard.WeightageCalculationTextConstants;
import com.dortavik.prime.tracking.pilot.common.constants.scorecard.WeightageConstants;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.ChartDto;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.ReportWrapperDto;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.UnsReport;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.UserSessionDto;
import com.dortavik.prime.tracking.pilot.common.service.scorecard.PseScorecardUtilityService;
import com.dortavik.prime.tracking.pilot.common.service.scorecard.UnsService;
import com.dortavik.prime.tracking.pilot.common.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UnsServiceImpl implements UnsService{
    /**
     * Client for both the aggregation query and the hit query, each sent to scorecard_duty.
     */
    @Autowired
    RestHighLevelClient elasticsearchClient;

    /**
     * Converts dutyId, stoppageId and previousVntId values read from source maps into Long.
     */
    @Autowired
    PseScorecardUtilityService utilityService;

    private static final Logger log = LoggerFactory.getLogger(UnsServiceImpl.class);

    @Override
    public Pair<Double, String> getValueForPse(Long userId, Long startTime, Long endTime, String hubCode,
                                               List<UserSessionDto> sessionDtoList) {
        return null;

    }

    /**
     * Only hubCode and the time window shape the query; userId and the session list are not read.
     */
    @Override
    public Pair<Double, String> getValueForHub(String hubCode, Long startTime, Long endTime, Long userId,
                                               List<UserSessionDto> userSessionDtoList) {
        SearchRequest searchRequest = new SearchRequest("scorecard_duty");
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        // Size 0 returns no hits, because only the doc counts of the aggregations are needed.
        searchSourceBuilder.size(0)
                .aggregation(
                        AggregationBuilders.filter(
                                "Filtered",
                                QueryBuilders.termQuery("homeHub",hubCode))
                                .subAggregation(
                                        AggregationBuilders.nested("trips","trips")
                                        .subAggregation(
                                                AggregationBuilders.filter("tripEndTime", QueryBuilders.rangeQuery("trips.tripEndTime")
                                                        .gte(startTime)
                                                        .lte(endTime))
                                                        .subAggregation(
                                                                AggregationBuilders.nested("uns","trips.uns")
                                        ))));

        searchRequest.source(searchSourceBuilder);
        try {
            SearchResponse response = elasticsearchClient.search(searchRequest);
            // These lookup names must match the names given to the aggregation builders above, or
            // the lookups find nothing.
            Filter filtered = response.getAggregations().get("Filtered");
            Nested trips = filtered.getAggregations().get("trips");
            Filter tripEndTime = trips.getAggregations().get("tripEndTime");
            Nested uns = tripEndTime.getAggregations().get("uns");
            // Doc count of the range filter under the trips nested aggregation, so it counts trips
            // ending in the window, not duties.
            Long pilotTrips = tripEndTime.getDocCount();
            // Counts every nested uns entry under those in-window trips.
            Long numOfUNS = uns.getDocCount();
            // With no trips in the window the ratio is reported as 0.0 with the "--" text, so the
            // division below is skipped.
            if(pilotTrips == 0)
                return new Pair<>(0.0, "--");
            // Example: 3 uns entries over 12 trips gives 0.25, displayed as "3 UNS / 12 Trips".
            Double value = ((numOfUNS*1.0)/(pilotTrips));
            return new Pair<>(value, getScoreDisplay(Double.valueOf(numOfUNS), Double.valueOf(pilotTrips)));
        } catch (ArithmeticException e) {
            return new Pair<>(0.0, getScoreDisplay(0.0));
        } catch (Exception e) {
            // After logging, control falls through to the zero result below.
            log.error("Error while retrieving uns for pilots of hub: {}, between {} and {}", hubCode, startTime, endTime, e);
        }
        // getScoreDisplay gets a single value here, so the text is always "--".
        return new Pair<>(0.0, getScoreDisplay(0.0));
    }

    @Override
    public ChartDto getBarChartData(Long userId, Long startTime, Long endTime, String hubCode,
                                    List<UserSessionDto> userSessionDtoList) {
        return null;
    }

    @Override
    public ChartDto getBarChartData(String hubCode, Long startTime, Long endTime) {
        return null;
    }


    /**
     * Needs at least two values, the uns count then the trip count, and a non-zero trip count;
     * both are rounded to whole numbers. Example: (3.0, 12.0) gives "3 UNS / 12 Trips", while one
     * value or a zero trip count gives "--".
     */
    @Override
    public String getScoreDisplay(Double... value) {
        if(value != null && value.length > 1 && value[1] != 0.0) {
            return Math.round(value[0]) + " UNS / " + Math.round(value[1]) + " Trips";
        }
        return "--";
    }

    @Override
    public String getDisplayName() {
        return "UNS/Pilot Trip";
    }

    @Override
    public Double getWeightageValue(String hubCode) {
        return WeightageConstants.UNS;
    }

    @Override
    public String getWeightageText() {
        return WeightageCalculationTextConstants.UNS;
    }

    @Override
    public List<Double> getPerformanceCategories() {
        return MetricsConstants.UNS;
    }

    /**
     * Prepends the label "Max" and renders each category with Double.toString, so [0.5, 1.0]
     * becomes ["Max", "0.5", "1.0"].
     */
    @Override
    public List<String> formatPerformanceCategories(List<Double> categories) {
        List<String> formatted = new ArrayList<>(Collections.singletonList("Max"));
        formatted.addAll(categories.stream().map(x->x.toString()).collect(Collectors.toList()));
        return formatted;
    }

    @Override
    public List<String> getExceptions() {
        return null;
    }

    /**
     * Builds one UnsReport per uns entry of each trip whose tripEndTime lies in [startTime,
     * endTime]; size caps the number of duty documents fetched, not the number of rows. userId and
     * the session list are not read.
     */
    @Override
    public List<Object> getJsonDataForPseQuery(int size, Long startTime, Long endTime, String hubCode, Long userId, List<UserSessionDto> userSessionDtoList) {
        // Used as the source-include list, so only these fields come back in each hit's source
        // map.
        String[] headers = new String[]{"trips.uns.stoppageId","trips.uns.location","trips.uns.latitude","trips.uns.longitude",
                "trips.uns.reason","trips.uns.stoppageStartTime","trips.uns.stoppageEndTime","trips.uns.stoppageDuration",
                "trips.uns.previousVntId", "trips.tripId","trips.fromNode", "trips.toNode","trips.vehicleNumber",
                "trips.tripEndTime", "homeHub", "dutyId", "empCode","pilotName"};
        List<Object> output = new ArrayList<>();
        SearchRequest searchRequest = new SearchRequest("scorecard_duty");
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        // Selects duties of the hub having at least one trip that ends in the window and contains
        // an uns entry with stoppageId of at least 0.
        searchSourceBuilder.size(size).
                query(QueryBuilders.
                        boolQuery()
                        .must(QueryBuilders.termQuery("homeHub", hubCode))
                        .must(QueryBuilders.nestedQuery("trips",QueryBuilders
                                                .boolQuery()
                                                .must(QueryBuilders
                                                        .rangeQuery("trips.tripEndTime")
                                                        .gte(startTime)
                                                        .lte(endTime))
                                                .must(QueryBuilders.nestedQuery("trips.uns", QueryBuilders
                                                        .rangeQuery("trips.uns.stoppageId").gte(0), ScoreMode.Total)
                                                ),ScoreMode.Total)
                        )).fetchSource(headers, new String[]{});

        searchRequest.source(searchSourceBuilder);
        try {
            SearchResponse searchResponse = elasticsearchClient.search(searchRequest);
            SearchHit[] searchHits = searchResponse.getHits().getHits();
            for(SearchHit searchHit : searchHits) {
                // The source holds all trips of the duty, not only those that matched the nested
                // query, so each trip is checked again below.
                List<Object> objects = (List<Object>)searchHit.getSourceAsMap().get("trips");
                String pilot = (String)searchHit.getSourceAsMap().get("empCode");
                String pilotName = (String)searchHit.getSourceAsMap().get("pilotName");
                String pilotHomeHub = (String)searchHit.getSourceAsMap().get("homeHub");
                Long dutyId = utilityService.castObjectToLong(searchHit.getSourceAsMap().get("dutyId"));
                for(Object object : objects) {
                    HashMap tripMap = (HashMap)object;
                    List<Object> unsList = (List<Object>)tripMap.get("uns");
                    String vehicleNumber = (String)tripMap.get("vehicleNumber");
                    String startHub = (String)tripMap.get("fromNode");
                    String endHub = (String)tripMap.get("toNode");
                    Long tripEndTime = (Long)tripMap.get("tripEndTime");
                    // Trips with no uns list or no tripEndTime give no rows.
                    if(unsList !=null) {
                        if(tripEndTime !=null) {
                            // Both bounds are inclusive, matching the gte/lte range used in the
                            // query.
                            if(!new DateTime(tripEndTime).isBefore(startTime) && !new DateTime(tripEndTime).isAfter(endTime)) {
                                // Every uns entry of the trip becomes a row; stoppageId is not
                                // re-checked here.
                                for(Object o :unsList) {
                                    UnsReport report = new UnsReport();
                                    HashMap map = (HashMap)o;
                                    Long stoppageId = utilityService.castObjectToLong(map.get("stoppageId"));
                                    report.setDutyId(dutyId);
                                    report.setStoppageId(stoppageId);
                                    report.setPilotEmpCode(pilot);
                                    report.setPilotName(pilotName);
                                    report.setPilotHomeHub(pilotHomeHub);
                                    report.setVntId(utilityService.castObjectToLong(map.get("previousVntId")));
                                    // These stay null when the source lacks the field, which
                                    // leaves that time text and the duration unset.
                                    Long stoppageStartTime = null;
                                    Long stoppageEndTime = null;
                                    if(map.get("stoppageStartTime") != null) {
                                        stoppageStartTime = (Long)map.get("stoppageStartTime");
                                        // Converts to the ChronosConstants.IST zone, then removes
                                        // the "+05:30" offset text and turns the ISO "T" separator
                                        // into a space.
                                        String formattedStartTime = new DateTime(stoppageStartTime).withZone(ChronosConstants.IST).toString().replace("+05:30","").replace("T"," ");
                                        report.setStoppageStartTime(formattedStartTime);
                                    }
                                    if(map.get("stoppageEndTime") != null) {
                                        stoppageEndTime = (Long)map.get("stoppageEndTime");
                                        String formattedEndTime = new DateTime(stoppageEndTime).withZone(ChronosConstants.IST).toString().replace("+05:30","").replace("T"," ");
                                        report.setStoppageEndTime(formattedEndTime);
                                    }
                                    report.setLocation((String)map.get("location"));
                                    report.setLatitude((Double) map.get("latitude"));
                                    report.setLongitude((Double) map.get("longitude"));
                                    report.setVehicleNumber(vehicleNumber);
                                    report.setStartHub(startHub);
                                    report.setEndHub(endHub);
                                    // Example: a stoppage of 100,000 ms gives round(10,000,000 /
                                    // 60,000) = 167, then 1.67 minutes.
                                    if (stoppageStartTime != null && stoppageEndTime != null) {
                                        // duration in minutes, rounded to two decimals
                                        report.setDuration(Math.round(((stoppageEndTime-stoppageStartTime) * 100.0)/(60000.0)) / 100.0);
                                    }
                                    report.setReason((String) map.get("reason"));
                                    output.add(report);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("Error while retrieving query for auto allocation ", e);
            // Any failure while reading hits discards rows already built and returns null instead
            // of a wrapper.
            return null;
        }
        // The result is a one-element list holding the rows together with the UnsReport column
        // headers.
        ReportWrapperDto reportWrapperDto = ReportWrapperDto.builder().reportData(output).headerList(UnsReport.getHeaderDto()).build();
        return Arrays.asList(reportWrapperDto);
    }
}
