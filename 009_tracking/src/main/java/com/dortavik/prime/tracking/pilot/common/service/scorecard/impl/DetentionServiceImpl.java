/*
 * Computes a hub's detention metric from the scorecard_journey Elasticsearch index, where each
 * journey document carries nested detentionDto entries with a hub code, a reach time and a
 * detention time. An entry counts when its hub matches and its reach time falls in the requested
 * window. It is compliant when its detention time lies from 0 to 43200000 ms, which is 12 hours.
 * getValueForHub turns the two counts into a score, the hub bar chart repeats the counts once per
 * client type, and getJsonDataForPseQuery lists the matching entries row by row, while the
 * per-user variants return null.
 */
package com.dortavik.prime.tracking.pilot.common.service.scorecard.impl;

import com.dortavik.prime.tracking.pilot.common.constants.ChronosConstants;
import com.dortavik.prime.tracking.pilot.common.constants.scorecard.ChartCategorizationConstants;
import com.dortavik.prime.tracking.pilot.common.constants.scorecard.MetricsConstants;
import com.dortavik.prime.tracking.pilot.common.constants.scorecard.PitstopClassificationConstants;
import com.dortavik.prime.tracking.pilot.common.constants.scorecard.WeightageCalculationTextConstants;
import com.dortavik.prime.tracking.pilot.common.constants.scorecard.WeightageConstants;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.ChartDto;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.DetentionReport;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.ReportWrapperDto;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.UserSessionDto;
import com.dortavik.prime.tracking.pilot.common.enums.scorecard.PitstopType;
import com.dortavik.prime.tracking.pilot.common.service.scorecard.DetentionService;
import com.dortavik.prime.tracking.pilot.common.service.scorecard.PseScorecardUtilityService;
import com.dortavik.prime.tracking.pilot.common.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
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

/**
 * Holds no mutable state of its own: every method builds a fresh request and reads only its
 * arguments and the two injected collaborators.
 */
@Service
public class DetentionServiceImpl implements DetentionService {

    private static final Logger log = LoggerFactory.getLogger(DetentionServiceImpl.class);

    @Autowired
    RestHighLevelClient elasticsearchClient;

    @Autowired
    PseScorecardUtilityService utilityService;

    @Override
    public Pair<Double, String> getValueForPse( Long userId, Long startTime, Long endTime,
                                                String hubCode, List<UserSessionDto> sessionDtoList ) {
        return null;
    }

    @Override
    public Pair<Double, String> getValueForHub( String hubCode, Long startTime, Long endTime, Long userId,
                                                List<UserSessionDto> userSessionDtoList ) {

        // 12 hours in milliseconds (12 × 3600000). Entries whose detentionTime is above this, or
        // negative, fall outside the Compliant filter.
        Long detentionLimit = 43200000l;

        SearchRequest searchRequest = new SearchRequest("scorecard_journey");
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.size(0);
        // Size 0 returns no hits, only counts. The nested aggregation steps into the detentionDto
        // entries, so Filtered counts entries rather than journeys, and Compliant counts the
        // subset of those entries within the limit. All range bounds here are inclusive.
        searchSourceBuilder.aggregation(AggregationBuilders.nested("detentionDto", "detentionDto")
                .subAggregation(AggregationBuilders.filter("Filtered",
                        QueryBuilders.boolQuery().must(QueryBuilders.termQuery("detentionDto.hubCode", hubCode))
                                .must(QueryBuilders.rangeQuery("detentionDto.cwhReachTime").gte(startTime).lte(endTime)))
                        .subAggregation(AggregationBuilders.filter("Compliant",
                                QueryBuilders.rangeQuery("detentionDto.detentionTime")
                                        .gte(0).lte(detentionLimit)))));
        searchRequest.source(searchSourceBuilder);
        try {
            SearchResponse response = elasticsearchClient.search(searchRequest);
            Nested nested = response.getAggregations().get("detentionDto");
            Filter filtered = nested.getAggregations().get("Filtered");
            Long totalDetention = filtered.getDocCount();
            Filter compliant = filtered.getAggregations().get("Compliant");
            Long detention = compliant.getDocCount();

            // With no entries in the window there is nothing to score, so the hub is treated as
            // fully compliant (100) and shown as "--".
            if (totalDetention == 0l) {
                return new Pair<>(100.0, "--");
            }
            // Multiplying by 100.0 first makes this a floating point division. For example, 30
            // compliant of 40 entries gives 75.0, displayed as "75%".
            Double value = detention * 100.0 / totalDetention;

            return new Pair<>(value, getScoreDisplay(value));
        } catch (ArithmeticException e) {
            return new Pair<>((0.0), getScoreDisplay(0d));
        } catch (Exception e) {
            // Any search or parsing failure is logged with the exception, and the hub then
            // scores 0 and shows "--".
            log.error("Error while computing detention for hub: {}, between {} and {}", hubCode, startTime, endTime, e);
        }
        return new Pair<>((0.0), "--");
    }

    @Override
    public ChartDto getBarChartData( Long userId, Long startTime, Long endTime,
                                     String hubCode, List<UserSessionDto> userSessionDtoList ) {
        return null;
    }

    @Override
    public ChartDto getBarChartData( String hubCode, Long startTime, Long endTime ) {

        // Same limit and filter chain as getValueForHub, but run as one search per client type, so
        // each category costs its own round trip to the cluster.
        List<String> clientTypeCategories = ChartCategorizationConstants.CLIENT_TYPE_CATEGORIES;
        Long detentionLimit = 43200000l;

        ChartDto chartDto = new ChartDto();
        List<String> labels = new ArrayList<>();
        List<Long> data = new ArrayList<>();

        for (String clientType : clientTypeCategories) {

            SearchRequest searchRequest = new SearchRequest("scorecard_journey");


            SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
            searchSourceBuilder.size(0);
            // The outer ClientType filter on the journey-level clientType field narrows the
            // journeys before the nested step, so the counts below cover only detention entries of
            // journeys with that client type.
            searchSourceBuilder.aggregation(AggregationBuilders.filter("ClientType",
                    QueryBuilders.termQuery("clientType", clientType))
                    .subAggregation(AggregationBuilders.nested("detentionDto", "detentionDto")
                            .subAggregation(AggregationBuilders.filter("Filtered",
                                    QueryBuilders.boolQuery().must(QueryBuilders.termQuery("detentionDto.hubCode", hubCode))
                                            .must(QueryBuilders.rangeQuery("detentionDto.cwhReachTime").gte(startTime).lte(endTime)))
                                    .subAggregation(AggregationBuilders.filter("Compliant",
                                            QueryBuilders.rangeQuery("detentionDto.detentionTime")
                                                    .gte(0).lte(detentionLimit))))));


            searchRequest.source(searchSourceBuilder);
            try {
                SearchResponse response = elasticsearchClient.search(searchRequest);
                Filter client = response.getAggregations().get("ClientType");
                Nested nested = client.getAggregations().get("detentionDto");
                Filter filtered = nested.getAggregations().get("Filtered");
                Long totalDetention = filtered.getDocCount();
                Filter compliant = filtered.getAggregations().get("Compliant");
                Long detention = compliant.getDocCount();

                // A category with no entries gets neither a label nor a bar. The long division
                // truncates, so 2 compliant of 3 gives 66 rather than 67, unlike the rounded hub
                // score.
                if (totalDetention != 0l) {
                    data.add(detention * 100l / totalDetention);
                    labels.add(clientType);
                }
            } catch (ArithmeticException e) {
                data.add(0l);
            } catch (Exception e) {
                log.error("Error while computing detention for hub: {}, between {} and {}", hubCode, startTime, endTime, e);
                // A failed category is left out of the chart, and the remaining categories are
                // still computed.
                continue;
            }
        }
        // Labels and bars are built in the order of CLIENT_TYPE_CATEGORIES, skipping categories
        // without entries.
        chartDto.setLabels(labels);
        chartDto.setData(data);
        chartDto.setYLabel("Percentage");
        chartDto.setTitle("% of CWH Detention < 12 hours");
        return chartDto;
    }

    @Override
    public String getScoreDisplay( Double... value ) {
        // Only the first argument is read, so callers pass at least one value. A null array or a
        // null first value displays as "100%". Otherwise the value is rounded half up, so 74.5
        // shows "75%".
        if(value == null || value[0] == null)
            return "100%";
        return Math.round(value[0]) + "%";
    }

    @Override
    public String getDisplayName() {
        return "CWH Detention < 12 hours";
    }

    @Override
    public Double getWeightageValue( String hubCode ) {

        // Hubs mapped to MPS in PITSTOP_TYPE_MAP get the MPS weight. Every other hub, including
        // one absent from the map, gets the TPS weight.
        if(PitstopClassificationConstants.PITSTOP_TYPE_MAP.get(hubCode) != null
                && PitstopClassificationConstants.PITSTOP_TYPE_MAP.get(hubCode).equals(PitstopType.MPS)) {
            return WeightageConstants.DETENTION_MPS;
        }
        return WeightageConstants.DETENTION_TPS;
    }

    @Override
    public String getWeightageText() {
        return WeightageCalculationTextConstants.DETENTION;
    }

    @Override
    public List<Double> getPerformanceCategories() {
        return MetricsConstants.DETENTION;
    }


    @Override
    public List<String> formatPerformanceCategories( List<Double> categories ) {
        // Each category bound is rounded to a whole percent, so 87.6 becomes "88%". The list keeps
        // its order.
        return categories.stream().map(x -> Math.round(x) + "%").collect(Collectors.toList());
    }

    @Override
    public List<String> getExceptions() {
        return null;
    }

    @Override
    public List<Object> getJsonDataForPseQuery( int size, Long startTime, Long endTime, String hubCode, Long userId,
                                                List<UserSessionDto> userSessionDtoList ) {

        // Source fields to fetch: the nested detentionDto fields plus the journey-level
        // identifiers that are copied onto each row.
        String headers[] = {"detentionDto.hubCode", "detentionDto.cwhCode", "detentionDto.detentionTime",
                "detentionDto.cwhReachTime", "detentionDto.cwhLeftTime", "detentionDto.detentionTime",
                "detentionDto.drivingPilotEmpCode", "detentionDto.drivingPilotHomeHub", "detentionDto.drivingPilotName",
                "journeyId", "clientCode", "tripCode", "vehicleNumber"};

        List<Object> output = new ArrayList<>();

        SearchRequest searchRequest = new SearchRequest("scorecard_journey");

        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.size(size);

        // The nested query matches journeys that have at least one entry for this hub in the
        // window. Size caps how many journeys come back, not how many rows. A matched journey's
        // source still holds all of its detentionDto entries.
        searchSourceBuilder.query(QueryBuilders.nestedQuery("detentionDto",
                QueryBuilders.boolQuery().must(QueryBuilders.termQuery("detentionDto.hubCode", hubCode))
                        .must(QueryBuilders.rangeQuery("detentionDto.cwhReachTime").gte(startTime).lte(endTime)),
                ScoreMode.Total)).fetchSource(headers, new String[]{});

        searchRequest.source(searchSourceBuilder);

        try {
            SearchResponse response = elasticsearchClient.search(searchRequest);
            SearchHit[] searchHits = response.getHits().getHits();
            for (SearchHit searchHit : searchHits) {
                Object detentionObj = searchHit.getSourceAsMap().get("detentionDto");
                // The fetched nested source may arrive as a list of entries or as a single object.
                // Wrapping a single object keeps the loop below uniform.
                List<Object> entries = detentionObj instanceof List ? (List<Object>) detentionObj : Arrays.asList(detentionObj);
                for (Object entry : entries) {
                HashMap map = (HashMap) entry;
                DetentionReport report = new DetentionReport();
                // Journey-level fields are the same for every entry of this hit, so each row
                // produced from it repeats them.
                Long journeyId = utilityService.castObjectToLong(searchHit.getSourceAsMap().get("journeyId"));
                String clientCode = (String) searchHit.getSourceAsMap().get("clientCode");
                String tripCode = (String) searchHit.getSourceAsMap().get("tripCode");
                String vehicleNumber = (String) searchHit.getSourceAsMap().get("vehicleNumber");
                report.setJourneyId(journeyId);
                report.setClientCode(clientCode);
                report.setTripCode(tripCode);
                report.setVehicleNumber(vehicleNumber);

                String hub = (String) map.get("hubCode");
                Long cwhReachTime = (Long) map.get("cwhReachTime");
                Long cwhLeftTime =  (Long)map.get("cwhLeftTime");

                // Each detentionDto entry of a hit is checked again, so only entries that carry
                // this hub and a reach time in the window are reported. A
                // missing hub or reach time throws here, and the catch then returns null for the
                // whole report.
                if( hub.equals(hubCode)
                    && cwhReachTime >= startTime && cwhReachTime <= endTime ) {

                    // The reach time is printed as ISO text in the ChronosConstants.IST zone. The
                    // "+05:30" offset text and the "T" separator are then removed, leaving the
                    // date, a space and the time with milliseconds.
                    String formattedDate = new DateTime(cwhReachTime).withZone(ChronosConstants.IST).toString()
                            .replace("+05:30", "")
                            .replace("T", " ");
                    report.setCwhReachTime(formattedDate);

                    // When there is no left time, cwhLeftTime stays unset on the row.
                    if( cwhLeftTime != null ) {
                        formattedDate = new DateTime(cwhLeftTime).withZone(ChronosConstants.IST).toString()
                                .replace("+05:30", "")
                                .replace("T", " ");
                        report.setCwhLeftTime(formattedDate);
                    }

                    report.setHubCode(hubCode);
                    String cwhCode = (String) map.get("cwhCode");
                    report.setCwhCode(cwhCode);
                    // Detention is shown in hours. A left time at or before the reach time counts
                    // as 0. Otherwise the millisecond gap is scaled by 100, divided by 3600000 and
                    // floored, which truncates to two decimals: 5000000 ms gives 138.88, floored
                    // to 138, then 1.38 hours. With no left time, detentionTime stays unset.
                    if (cwhLeftTime != null && cwhLeftTime <= cwhReachTime) {
                        report.setDetentionTime(0d);
                    } else if( cwhLeftTime != null) {
                        report.setDetentionTime(Math.floor(((cwhLeftTime - cwhReachTime) * 100) / 3600000.0) / 100.0);
                    }
                    report.setPilotEmpCode((String) map.get("drivingPilotEmpCode"));
                    report.setPilotHomeHub((String) map.get("drivingPilotHomeHub"));
                    report.setPilotName((String) map.get("drivingPilotName"));
                    output.add(report);
                }
                }
            }

        } catch (Exception e) {
            log.error("Error while retrieving query for placement data", e);
            return null;
        }
        // The rows are wrapped with DetentionReport's header list and returned as a one-element
        // list. Any failure in the search or the loop returns null instead.
        ReportWrapperDto reportWrapperDto = ReportWrapperDto.builder()
                .reportData(output)
                .headerList(DetentionReport.getHeaderDto())
                .build();

        return Arrays.asList(reportWrapperDto);
    }

}
