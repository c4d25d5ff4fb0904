/*
 * Computes a placement assurance score: the share of nested placement records in the
 * "scorecard_journey" Elasticsearch index whose placement delay is at most 30 minutes. The two
 * score methods build the same nested and filter aggregation, one scoped to a user at a hub and
 * one to a whole hub, and pass it to getPlacementAssurance, which reads the "Filtered" and
 * "Assured" document counts and divides them. The chart methods repeat that aggregation once per
 * client type category and keep whole-number percentages. getJsonDataForPseQuery fetches the raw
 * journey documents and turns them into report rows. The remaining methods return fixed weightage,
 * text and threshold values for this metric.
 */
package com.dortavik.prime.tracking.pilot.common.service.scorecard.impl;

import com.dortavik.prime.tracking.pilot.common.constants.scorecard.ChartCategorizationConstants;
import com.dortavik.prime.tracking.pilot.common.constants.scorecard.MetricsConstants;
import com.dortavik.prime.tracking.pilot.common.constants.scorecard.PitstopClassificationConstants;
import com.dortavik.prime.tracking.pilot.common.constants.scorecard.WeightageCalculationTextConstants;
import com.dortavik.prime.tracking.pilot.common.constants.scorecard.WeightageConstants;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.ChartDto;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.PlacementAssuranceReport;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.ReportWrapperDto;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.UserSessionDto;
import com.dortavik.prime.tracking.pilot.common.enums.scorecard.PitstopType;
import com.dortavik.prime.tracking.pilot.common.service.scorecard.PlacementAsssuranceService;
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
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static com.dortavik.prime.tracking.pilot.common.constants.ChronosConstants.IST;
import static org.elasticsearch.index.query.QueryBuilders.boolQuery;
import static org.elasticsearch.index.query.QueryBuilders.nestedQuery;
import static org.elasticsearch.index.query.QueryBuilders.rangeQuery;
import static org.elasticsearch.index.query.QueryBuilders.termQuery;
import static org.elasticsearch.search.aggregations.AggregationBuilders.filter;
import static org.elasticsearch.search.aggregations.AggregationBuilders.nested;

@Service
public class PlacementAssuranceServiceImpl implements PlacementAsssuranceService {

    private static final Logger log = LoggerFactory.getLogger(PlacementAssuranceServiceImpl.class);

    /**
     * Shared client for every query in this class; each call searches the "scorecard_journey"
     * index.
     */
    @Autowired
    RestHighLevelClient elasticsearchClient;

    @Autowired
    PseScorecardUtilityService utilityService;

    /**
     * The aggregation has size(0), so no hits come back, only counts. "Filtered" keeps placements
     * for this PSE and hub whose placementTime falls in the inclusive [startTime, endTime] range
     * and whose delay is non-negative. "Assured" counts the subset within the limit. The counts
     * are of nested placement entries, not of journeys.
     */
    @Override
    public Pair<Double, String> getValueForPse(Long userId, Long startTime, Long endTime, String hubCode,
        List<UserSessionDto> sessionDtoList) {
        // 30 * 60 * 1000 = 1,800,000, which is 30 minutes in milliseconds; the L suffix makes the
        // final product a long.
        Long placementDelayLimit = 30 * 60 * 1000L;
        SearchRequest searchRequest = new SearchRequest("scorecard_journey");
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.size(0)
            .aggregation(
                nested("placementDto", "placementDto")
                    .subAggregation(
                        filter("Filtered", boolQuery()
                            .must(termQuery("placementDto.responsiblePSE", userId))
                            .must(termQuery("placementDto.hubCode", hubCode))
                            .must(rangeQuery("placementDto.placementTime").gte(startTime).lte(endTime))
                            .must(rangeQuery("placementDto.placementDelay").gte(0)))
                            .subAggregation(
                            filter("Assured", rangeQuery("placementDto.placementDelay")
                                .lte(placementDelayLimit))
                    )
                    )
            );
        searchRequest.source(searchSourceBuilder);
        try {
            return getPlacementAssurance(searchRequest);
        } catch (ArithmeticException e) {
            return new Pair<>(0.0, getScoreDisplay(0.0));
        } catch (Exception e) {
            log.error("Error while computing placement assurance for user: {}, between {} and {}", userId, startTime, endTime, e);
            return new Pair<>(0.0, "--");
        }
    }

    /**
     * Same aggregation as the PSE variant, but without the responsiblePSE term, so every
     * qualifying placement at the hub in the window is counted.
     */
    @Override
    public Pair<Double, String> getValueForHub(String hubCode, Long startTime, Long endTime, Long userId, List<UserSessionDto> userSessionDtoList) {
        Long placementDelayLimit = 30 * 60 * 1000L;
        SearchRequest searchRequest = new SearchRequest("scorecard_journey");
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.size(0)
                .aggregation(
                        nested("placementDto", "placementDto")
                                .subAggregation(
                                        filter("Filtered", boolQuery()
                                                .must(termQuery("placementDto.hubCode", hubCode))
                                                .must(rangeQuery("placementDto.placementTime").gte(startTime).lte(endTime))
                                                .must(rangeQuery("placementDto.placementDelay").gte(0)))
                                                .subAggregation(
                                                        filter("Assured", rangeQuery("placementDto.placementDelay")
                                                                .lte(placementDelayLimit))
                                                )
                                )
                );
        searchRequest.source(searchSourceBuilder);
        try {
            return getPlacementAssurance(searchRequest);
        } catch (ArithmeticException e) {
            return new Pair<>(0.0, getScoreDisplay(0.0));
        } catch (Exception e) {
            log.error("Error while computing placement assurance for hub: {}, between {} and {}", hubCode, startTime, endTime, e);
            return new Pair<>(0.0, "--");
        }
    }

    /**
     * Walks the aggregation tree placementDto → Filtered → Assured by the names given when the
     * request was built; those names must match exactly or get() returns null.
     */
    private Pair<Double, String> getPlacementAssurance(SearchRequest searchRequest) throws IOException {
        SearchResponse response = elasticsearchClient.search(searchRequest);
        Nested nested = response.getAggregations().get("placementDto");
        Filter filtered = nested.getAggregations().get("Filtered");
        Long totalPswt = filtered.getDocCount();
        Filter assured = filtered.getAggregations().get("Assured");
        Long placementAssurance = assured.getDocCount();
        // A window with no qualifying placements scores a full 100, displayed as "--", rather than
        // dividing by zero.
        if (totalPswt==0)
        {
            return new Pair<>(100d, "--");
        }
        // Multiplying by 100.00 promotes to double before dividing, so nothing is truncated. For
        // example, 2 assured of 3 gives 66.666…, displayed as "67%"; 45 of 60 gives 75.0,
        // displayed as "75%".
        Double value = (placementAssurance * 100.00) / totalPswt;
        return new Pair<>(value, getScoreDisplay(value));
    }

    /**
     * One search per entry in CLIENT_TYPE_CATEGORIES, in that list's order. This variant filters
     * placements by responsible PSE and time only; the hubCode term used in getValueForPse is not
     * applied here.
     */
    @Override
    public ChartDto getBarChartData(Long userId, Long startTime, Long endTime, String hubCode, List<UserSessionDto> userSessionDtoList) {

        List<String> clientTypes = ChartCategorizationConstants.CLIENT_TYPE_CATEGORIES;
        List<String> labels = new ArrayList<>();
        Long placementDelayLimit = 30 * 60 * 1000L;
        List<Long> data = new ArrayList<>();
        for (String clientType : clientTypes) {
            SearchRequest searchRequest = new SearchRequest("scorecard_journey");
            SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
            // The outer ClientType filter works on the parent journey document, so only placements
            // nested in journeys of that client type reach the nested "Filtered" and "Assured"
            // counts.
            searchSourceBuilder.size(0)
                    .aggregation(
                            filter("ClientType", termQuery("clientType", clientType))
                                    .subAggregation(
                            nested("placementDto", "placementDto")
                                    .subAggregation(
                                            filter("Filtered", boolQuery()
                                                    .must(termQuery("placementDto.responsiblePSE", userId))
                                                    .must(rangeQuery("placementDto.placementTime").gte(startTime).lte(endTime))
                                                    .must(rangeQuery("placementDto.placementDelay").gte(0)))
                                                    .subAggregation(
                                                            filter("Assured", rangeQuery("placementDto.placementDelay")
                                                                    .lte(placementDelayLimit))
                                                    )
                                    )
                            )

                    );
            searchRequest.source(searchSourceBuilder);
            try {

                SearchResponse response = elasticsearchClient.search(searchRequest);
                Filter clientTypeFilter = response.getAggregations().get("ClientType");
                Nested nested = clientTypeFilter.getAggregations().get("placementDto");
                Filter filtered = nested.getAggregations().get("Filtered");
                Long totalPlacements = filtered.getDocCount();
                Filter assured = filtered.getAggregations().get("Assured");
                Long placementAssurance = assured.getDocCount();
                // Client types with no placements are left out entirely. For example, three
                // categories with data in only two of them produce two labels and two values.
                if (totalPlacements != 0) {
                    // Long division truncates rather than rounds: 2 assured of 3 gives 66, not 67,
                    // unlike the rounded score display.
                    data.add((placementAssurance * 100) / totalPlacements);
                    labels.add(clientType);
                }
            } catch (ArithmeticException e) {
                data.add(0L);
            } catch (Exception e) {
                // Any other failure abandons the whole chart and returns null, even if earlier
                // client types succeeded, so callers must handle a null ChartDto.
                log.error("Error while computing placement assurance for user: {}, between {} and {}", userId, startTime, endTime);
                return null;
            }
        }
        return new ChartDto(labels, data, "Percentage", "Percentage of placement assurance (Client wise)");

    }

    /**
     * Hub-wide version of the client-type chart: same per-category loop and truncating percentage,
     * with the hubCode term instead of the PSE term.
     */
    @Override
    public ChartDto getBarChartData(String hubCode, Long startTime, Long endTime) {
        List<String> clientTypes = ChartCategorizationConstants.CLIENT_TYPE_CATEGORIES;
        List<String> labels = new ArrayList<>();
        Long placementDelayLimit = 30 * 60 * 1000L;
        List<Long> data = new ArrayList<>();
        for (String clientType : clientTypes) {
            SearchRequest searchRequest = new SearchRequest("scorecard_journey");
            SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
            searchSourceBuilder.size(0)
                    .aggregation(
                            filter("ClientType", termQuery("clientType", clientType))
                                    .subAggregation(
                            nested("placementDto", "placementDto")
                                    .subAggregation(
                                            filter("Filtered", boolQuery()
                                                    .must(termQuery("placementDto.hubCode", hubCode))
                                                    .must(rangeQuery("placementDto.placementTime").gte(startTime).lte(endTime))
                                                    .must(rangeQuery("placementDto.placementDelay").gte(0)))
                                                    .subAggregation(
                                                            filter("Assured", rangeQuery("placementDto.placementDelay")
                                                                    .lte(placementDelayLimit))
                                                    )
                                    )
                            )

                    );
            searchRequest.source(searchSourceBuilder);
            try {

                SearchResponse response = elasticsearchClient.search(searchRequest);
                Filter clientTypeFilter = response.getAggregations().get("ClientType");
                Nested nested = clientTypeFilter.getAggregations().get("placementDto");
                Filter filtered = nested.getAggregations().get("Filtered");
                Long totalPlacements = filtered.getDocCount();
                Filter assured = filtered.getAggregations().get("Assured");
                Long placementAssurance = assured.getDocCount();
                if (totalPlacements != 0) {
                    data.add((placementAssurance * 100) / totalPlacements);
                    labels.add(clientType);
                }
            } catch (ArithmeticException e) {
                data.add(0L);
            } catch (Exception e) {
                // Failure here also discards the partial chart and returns null.
                log.error("Error while computing placement assurance for hub: {}, between {} and {}", hubCode, startTime, endTime);
                return null;
            }
        }
        return new ChartDto(labels, data, "Percentage", "Percentage of placement assurance (Client wise)");
    }


    /**
     * Only the first argument is used. A null array or a null first value gives null. Math.round
     * rounds half up, so 66.5 becomes "67%" and 74.4 becomes "74%".
     */
    @Override
    public String getScoreDisplay(Double... value) {
        if (value == null || value[0] == null) {
            return null;
        }
        return Math.round(value[0]) + "%";
    }

    @Override
    public String getDisplayName() {
        return "Placement Assurance";
    }


    /**
     * Hubs classified as MPS in PITSTOP_TYPE_MAP get the MPS weight. Hubs missing from the map, or
     * mapped to any other type, fall back to the TPS weight.
     */
    @Override
    public Double getWeightageValue(String hubCode) {
        if (PitstopClassificationConstants.PITSTOP_TYPE_MAP.get(hubCode) != null
                && PitstopClassificationConstants.PITSTOP_TYPE_MAP.get(hubCode).equals(PitstopType.MPS)) {
            return WeightageConstants.PLACEMENT_ASSURANCE_MPS;
        } else {
            return WeightageConstants.PLACEMENT_ASSURANCE_TPS;
        }
    }


    @Override
    public String getWeightageText() {
        return WeightageCalculationTextConstants.PLACEMENT_ASSURANCE;
    }

    @Override
    public List<Double> getPerformanceCategories() {
        return MetricsConstants.PLACEMENT_ASSURANCE;
    }

    /**
     * Rounds each threshold and appends a percent sign, for example 80.0 becomes "80%" and 92.6
     * becomes "93%".
     */
    @Override
    public List<String> formatPerformanceCategories(List<Double> categories) {
        return categories.stream().map(x -> Math.round(x) + "%").collect(Collectors.toList());
    }

    @Override
    public List<String> getExceptions() {
        // Returns null instead of an empty list, so callers need a null check.
        return null;
    }

    /**
     * Returns up to size journey documents that have a matching nested placement, converted to
     * report rows and wrapped in a single ReportWrapperDto. A userId of 0 means the whole hub
     * rather than one PSE.
     */
    @Override
    public List<Object> getJsonDataForPseQuery(int size, Long startTime, Long endTime, String hubCode, Long userId, List<UserSessionDto> userSessionDtoList) {
        // Source filtering limits each hit to these fields, so only they appear in getSourceAsMap
        // below.
        String[] headers = {"placementDto.hubCode", "placementDto.cwhCode", "placementDto.placementDelay", "placementDto.reason",
                "placementDto.placementTime", "placementDto.placedTime", "placementDto.drivingPilotEmpCode", "placementDto.drivingPilotName",
                "placementDto.drivingPilotHomeHub", "placementDto.responsiblePSE", "journeyId", "clientCode",
                "tripCode", "vehicleNumber"
        }; // this is json field name for which data need to be fetched
        List<Object> output = new ArrayList<>();
        SearchRequest searchRequest = new SearchRequest("scorecard_journey");
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        // A non-zero userId adds the responsiblePSE term. Unlike the score aggregations, neither
        // query requires a non-negative placementDelay.
        if (userId != 0) {
            searchSourceBuilder.size(size)
                    .query(nestedQuery("placementDto", boolQuery().must(termQuery("placementDto.hubCode", hubCode)).must
                            (termQuery("placementDto.responsiblePSE", userId)).
                            must(rangeQuery("placementDto.placementTime").gte(startTime).lte(endTime)), ScoreMode.Total))
                    .fetchSource(headers, new String[]{});
        } else {
            searchSourceBuilder.size(size)
                    .query(nestedQuery("placementDto", boolQuery().must(termQuery("placementDto.hubCode", hubCode))
                            .must(rangeQuery("placementDto.placementTime").gte(startTime).lte(endTime)), ScoreMode.Total))
                    .fetchSource(headers, new String[]{});
        }
        searchRequest.source(searchSourceBuilder);
        try {
            SearchResponse response = elasticsearchClient.search(searchRequest);
            SearchHit[] searchHits = response.getHits().getHits();
            for (SearchHit searchHit : searchHits) {
                // placementDto is read from the source as a single map. A hit whose value is not a
                // HashMap throws, and the catch below turns that into a null result for the whole
                // call.
                HashMap map = (HashMap) searchHit.getSourceAsMap().get("placementDto");
                PlacementAssuranceReport report = new PlacementAssuranceReport();
                Long journeyId = utilityService.castObjectToLong(searchHit.getSourceAsMap().get("journeyId"));
                String clientCode = (String) searchHit.getSourceAsMap().get("clientCode");
                String tripCode = (String) searchHit.getSourceAsMap().get("tripCode");
                String vehicleNumber = (String) searchHit.getSourceAsMap().get("vehicleNumber");
                report.setJourneyId(journeyId);
                report.setClientCode(clientCode);
                report.setTripCode(tripCode);
                report.setVehicleNumber(vehicleNumber);

                String hub = (String) map.get("hubCode");
                Long placementTime = (Long) map.get("placementTime");
                Long placedTime = (Long) map.get("placedTime");
                // responsiblePSE stays null when absent, which only matters in the per-PSE filter
                // below; hub-wide requests accept it either way.
                Long responsiblePSE = null;
                if (map.get("responsiblePSE") != null) {
                    responsiblePSE = utilityService.castObjectToLong(map.get("responsiblePSE"));
                }

                // The nested query selects whole journeys, so the placement's own fields are
                // checked again with the same hub, inclusive window and, for a non-zero userId,
                // PSE rules. Hits that fail produce no row, so the output can hold fewer rows than
                // size.
                if (hub.equals(hubCode) && placementTime >= startTime && placementTime <= endTime &&
                        (userId == 0 || (responsiblePSE != null && responsiblePSE.equals(userId))
                        )) {
                    // Converts epoch milliseconds to an IST timestamp, then removes the "+05:30"
                    // offset and replaces the ISO "T" separator with a space to give a plain
                    // date-time string.
                    String formattedPlacementTime = new DateTime(placementTime).withZone(IST).toString().replace("+05:30", "").replace("T", " ");
                    report.setPlacementTime(formattedPlacementTime);
                    // placedTime may be absent; the row then keeps a null placed time and, below,
                    // a null delay.
                    if (placedTime != null) {
                        String formattedPlacedTime = new DateTime(placedTime).withZone(IST).toString().replace("+05:30", "").replace("T", " ");
                        report.setPlacedTime(formattedPlacedTime);
                    }
                    // The requested hubCode is used, which equals hub after the check above.
                    report.setHubCode(hubCode);
                    String cwhCode = (String) map.get("cwhCode");
                    report.setCwhCode(cwhCode);
                    // A placement made at or before its scheduled time reports zero delay.
                    // Otherwise the delay is in minutes rounded to two decimals: 90,500 ms late
                    // gives 90500 × 100 / 60000 = 150.83, rounded to 151, giving 1.51.
                    if (placedTime != null && placedTime <= placementTime) {
                        report.setPlacementDelay(0.0);
                    } else if (placedTime != null) {
                        report.setPlacementDelay(Math.round((placedTime.longValue() - placementTime.longValue()) * 100.0 / (1000.0 * 60)) / 100.0);
                    }
                    report.setDelayReason((String) map.get("reason"));
                    report.setDrivingPilotEmpCode((String) map.get("drivingPilotEmpCode"));
                    report.setDrivingPilotName((String) map.get("drivingPilotName"));
                    report.setDrivingPilotHomeHub((String) map.get("drivingPilotHomeHub"));
                    output.add(report);
                }

            }
        } catch (Exception e) {
            // Any failure while reading hits returns null, discarding rows already built.
            log.error("Error while retrieving query for placement data", e);
            return null;
        }

        // The rows are paired with the fixed header definitions from PlacementAssuranceReport and
        // returned as a one-element list.
        ReportWrapperDto reportWrapperDto = ReportWrapperDto.builder()
                .reportData(output)
                .headerList(PlacementAssuranceReport.getHeaderDto())
                .build();

        return Arrays.asList(reportWrapperDto);
    }
}
