/*
 * Computes a pit-stop waiting-time compliance percentage over an arrival-time window, for one
 * person at a hub or for a whole hub, from the nested vntDtoList records in the
 * "scorecard_journey" Elasticsearch index. The score and bar-chart methods build the same
 * three-bucket aggregation: matching vnts, holds over ten minutes not excused by one of three
 * waiting reasons, and vnts with no hold. They derive compliant = matched − over-limit − no-hold,
 * and the charts repeat the query once per client type. The other methods return fixed weightage,
 * text and category constants, and the report method flattens matching vnts of fetched journeys
 * into report rows. The only shared state is the two injected collaborators, so calls need no
 * particular order.
 */
package com.dortavik.prime.tracking.pilot.common.service.scorecard.impl;

import com.dortavik.prime.tracking.pilot.common.constants.ChronosConstants;
import com.dortavik.prime.tracking.pilot.common.constants.scorecard.ChartCategorizationConstants;
import com.dortavik.prime.tracking.pilot.common.constants.scorecard.MetricsConstants;
import com.dortavik.prime.tracking.pilot.common.constants.scorecard.PitstopClassificationConstants;
import com.dortavik.prime.tracking.pilot.common.constants.scorecard.WeightageCalculationTextConstants;
import com.dortavik.prime.tracking.pilot.common.constants.scorecard.WeightageConstants;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.ChartDto;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.PswtReport;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.ReportWrapperDto;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.UserSessionDto;
import com.dortavik.prime.tracking.pilot.common.enums.scorecard.PitstopType;
import com.dortavik.prime.tracking.pilot.common.service.scorecard.PitstopWaitingComplianceService;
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
 * Spring service bean whose only fields are the logger and the two injected collaborators, so
 * calls keep no state between them.
 */
@Service
public class PitstopWaitingComplianceServiceImpl implements PitstopWaitingComplianceService {

    private static final Logger log = LoggerFactory.getLogger(PitstopWaitingComplianceServiceImpl.class);

    /**
     * Search client for every query: each score call issues one search, and each chart call issues
     * one search per client type.
     */
    @Autowired
    RestHighLevelClient elasticsearchClient;
    /**
     * Used only by the report method, to convert raw source values into Long.
     */
    @Autowired
    PseScorecardUtilityService utilityService;

    /**
     * Returns (percentage, display text) for one person at one hub. If no vnt matches, the result
     * is (100.0, "--"), so a window with no activity scores as fully compliant. A failed search is
     * logged and yields (0.0, "--").
     */
    @Override
    public Pair<Double, String> getValueForPse(Long userId, Long startTime, Long endTime, String hubCode,
        List<UserSessionDto> userSessionDtoList) {

        // 600000 ms is ten minutes. The report method converts pitStopHold from milliseconds to
        // minutes, and only holds strictly greater than this count as over the limit, so a hold of
        // exactly ten minutes passes.
        Long psHoldLimit = 10 * 60 * 1000L;
        SearchRequest searchRequest = new SearchRequest("scorecard_journey");

        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        // size(0) skips hits because only counts are read. The nested aggregation counts vnt
        // objects, not journeys, so one journey with three matching vnts adds three. The bucket
        // named "Compliant" actually collects over-limit holds whose reason is not breakbulk,
        // Diesel Filling or TDS hold; a vnt with no reason is not excused. Both child buckets sit
        // under "Filtered", so they count only vnts already matched by person, hub and window.
        searchSourceBuilder
            .size(0)
            .aggregation(AggregationBuilders.nested("vntDtoList", "vntDtoList")
                .subAggregation(AggregationBuilders.filter("Filtered",
                    QueryBuilders.boolQuery()
                        .must(QueryBuilders.termQuery("vntDtoList.responsiblePSE", userId))
                        .must(QueryBuilders.termQuery("vntDtoList.hubCode", hubCode))
                        .must(QueryBuilders.rangeQuery("vntDtoList.arrivalTime")
                            .gte(startTime).lte(endTime)
                        )
                    )
                    .subAggregation(AggregationBuilders.filter("Compliant",
                        QueryBuilders.boolQuery()
                            .must(QueryBuilders.rangeQuery("vntDtoList.pitStopHold")
                                .gt(psHoldLimit))
                            .mustNot(QueryBuilders.termQuery("vntDtoList.psWaitingReason", "breakbulk"))
                            .mustNot(QueryBuilders.termQuery("vntDtoList.psWaitingReason", "Diesel Filling"))
                            .mustNot(QueryBuilders.termQuery("vntDtoList.psWaitingReason", "TDS hold"))
                    ))
                    .subAggregation(AggregationBuilders.filter("psHoldNull",
                        QueryBuilders.boolQuery()
                            .mustNot(QueryBuilders.existsQuery("vntDtoList.pitStopHold"))
                    ))
                )
            );

        searchRequest.source(searchSourceBuilder);
        try {
            // Example: 20 matched vnts, 3 over-limit and 2 without a hold give total 20 and
            // compliant 15.
            Pair<Long, Long> output = retrievePswtComplianceFromRequest(searchRequest);
            Long totalPswt = output.getKey();
            Long compliantPswt = output.getValue();
            // Checked before dividing, so an empty window never reaches the division.
            if (totalPswt == 0) {
                return new Pair<>(100.0, "--");
            }
            // Floating-point division keeps the fraction, e.g. 15 of 20 gives 75.0; only the
            // display string is rounded.
            Double value = (compliantPswt * 100.0) / totalPswt;
            return new Pair<>(value, getScoreDisplay(value));
        } catch (ArithmeticException e) {
            return new Pair<>(0.0, "--");
        } catch (Exception e) {
            log.error("Error while retrieving pswt compliance for user: {}, between {} and {}",
                userId, startTime, endTime);
        }
        // Reached only after the generic catch has logged a failure.
        return new Pair<>(0.0, "--");
    }

    /**
     * Hub-wide score: the same aggregation and arithmetic as the person score, but without the
     * responsiblePSE term, so every vnt at the hub in the window counts.
     */
    @Override
    public Pair<Double, String> getValueForHub(String hubCode, Long startTime, Long endTime, Long userId, List<UserSessionDto> userSessionDtoList) {
        Long psHoldLimit = 10 * 60 * 1000L;
        SearchRequest searchRequest = new SearchRequest("scorecard_journey");

        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder
            .size(0)
            .aggregation(AggregationBuilders.nested("vntDtoList", "vntDtoList")
                .subAggregation(AggregationBuilders.filter("Filtered",
                    QueryBuilders.boolQuery()
                        .must(QueryBuilders.termQuery("vntDtoList.hubCode", hubCode))
                        .must(QueryBuilders.rangeQuery("vntDtoList.arrivalTime")
                            .gte(startTime).lte(endTime)
                        )
                    )
                    .subAggregation(AggregationBuilders.filter("Compliant",
                        QueryBuilders.boolQuery()
                            .must(QueryBuilders.rangeQuery("vntDtoList.pitStopHold")
                                .gt(psHoldLimit))
                            .mustNot(QueryBuilders.termQuery("vntDtoList.psWaitingReason", "breakbulk"))
                            .mustNot(QueryBuilders.termQuery("vntDtoList.psWaitingReason", "Diesel Filling"))
                            .mustNot(QueryBuilders.termQuery("vntDtoList.psWaitingReason", "TDS hold"))
                    ))
                    .subAggregation(AggregationBuilders.filter("psHoldNull",
                        QueryBuilders.boolQuery()
                            .mustNot(QueryBuilders.existsQuery("vntDtoList.pitStopHold"))
                    ))
                )
            );


        searchRequest.source(searchSourceBuilder);
        try {
            Pair<Long, Long> output = retrievePswtComplianceFromRequest(searchRequest);
            Long totalPswt = output.getKey();
            Long compliantPswt = output.getValue();
            if (totalPswt == 0) {
                return new Pair<>(100.0, "--");
            }
            Double value = (compliantPswt * 100.0) / totalPswt;
            return new Pair<>(value, getScoreDisplay(value));
        } catch (ArithmeticException e) {
            return new Pair<>(0.0, "--");
        } catch (Exception e) {
            log.error("Error while retrieving pswt compliance for hub: {}, between {} and {}",
                hubCode, startTime, endTime);
        }
        return new Pair<>(0.0, "--");
    }

    /**
     * Runs the search and reads the buckets by the names the builders gave them: "vntDtoList",
     * "Filtered", "Compliant", "psHoldNull". A name changed on one side only makes get() return
     * null, and the resulting exception lands in the caller's generic catch, giving (0.0, "--").
     * Returns (total matched, compliant).
     */
    private Pair<Long, Long> retrievePswtComplianceFromRequest(SearchRequest searchRequest) throws IOException {
        Long totalPswt;
        Long compliantPswt;
        SearchResponse response = elasticsearchClient.search(searchRequest);

        Nested nested = response.getAggregations().get("vntDtoList");
        Filter current = nested.getAggregations().get("Filtered");
        Long currentTotal = current.getDocCount();
        Filter currentCompliance = current.getAggregations().get("Compliant");
        Long currentCompliantPswt = currentCompliance.getDocCount();
        Filter psHoldNull = current.getAggregations().get("psHoldNull");
        Long psNullCount = psHoldNull.getDocCount();
        // Vnts with no recorded hold are subtracted together with the over-limit ones, so they
        // count in the total but never as compliant: 20 − 3 − 2 = 15.
        compliantPswt = currentTotal - currentCompliantPswt - psNullCount;
        totalPswt = currentTotal;

        return new Pair<>(totalPswt, compliantPswt);
    }


    /**
     * Builds a client-wise bar chart for one person. Each entry in CLIENT_TYPE_CATEGORIES gets its
     * own search, and the result is an integer percentage per category that has matching vnts.
     */
    @Override
    public ChartDto getBarChartData(Long userId, Long startTime, Long endTime, String hubCode, List<UserSessionDto> userSessionDtoList) {
        Long totalPswt;
        Long compliantPswt;
        Long psHoldLimit = 10 * 60 * 1000L;
        // Category order here fixes the bar order in the chart.
        List<String> pswtComplianceCategories = ChartCategorizationConstants.CLIENT_TYPE_CATEGORIES;

        ChartDto chartDto = new ChartDto();
        List<String> labels = new ArrayList<>();
        List<Long> data = new ArrayList<>();
        for (String clientType : pswtComplianceCategories) {
            // Reset for each category, so the += below on zero acts as a plain assignment and
            // categories never accumulate into each other.
            totalPswt = 0L;
            compliantPswt = 0L;
            SearchRequest searchRequest = new SearchRequest("scorecard_journey");

            SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
            // The outer filter is on the journey-level clientType field and wraps the nested
            // aggregation, so vnt counts come only from journeys of this client type. The inner
            // match uses responsiblePSE and the inclusive arrival window.
            searchSourceBuilder
                .size(0)
                .aggregation(AggregationBuilders.filter("ClientType", QueryBuilders.termQuery("clientType", clientType))
                    .subAggregation(
                        AggregationBuilders.nested("vntDtoList", "vntDtoList")
                            .subAggregation(AggregationBuilders.filter("Filtered",
                                QueryBuilders.boolQuery()
                                    .must(QueryBuilders.termQuery("vntDtoList.responsiblePSE", userId))
                                    .must(QueryBuilders.rangeQuery("vntDtoList.arrivalTime")
                                        .gte(startTime).lte(endTime)
                                    )
                                )
                                .subAggregation(AggregationBuilders.filter("Compliant",
                                    QueryBuilders.boolQuery()
                                        .must(QueryBuilders.rangeQuery("vntDtoList.pitStopHold")
                                            .gt(psHoldLimit))
                                        .mustNot(QueryBuilders.termQuery("vntDtoList.psWaitingReason", "breakbulk"))
                                        .mustNot(QueryBuilders.termQuery("vntDtoList.psWaitingReason", "Diesel Filling"))
                                        .mustNot(QueryBuilders.termQuery("vntDtoList.psWaitingReason", "TDS hold"))
                                ))
                                .subAggregation(AggregationBuilders.filter("psHoldNull",
                                    QueryBuilders.boolQuery()
                                        .mustNot(QueryBuilders.existsQuery("vntDtoList.pitStopHold"))
                                ))
                            ))
            );

            searchRequest.source(searchSourceBuilder);
            try {
                SearchResponse response = elasticsearchClient.search(searchRequest);
                Filter clientTypeFilter = response.getAggregations().get("ClientType");
                Nested nested = clientTypeFilter.getAggregations().get("vntDtoList");
                Filter current = nested.getAggregations().get("Filtered");
                Long currentTotal = current.getDocCount();
                Filter currentCompliance = current.getAggregations().get("Compliant");
                Filter psHoldNull = current.getAggregations().get("psHoldNull");
                compliantPswt += currentTotal - currentCompliance.getDocCount() - psHoldNull.getDocCount();
                totalPswt += currentTotal;
            } catch (ArithmeticException e) {
                data.add(0L);
            } catch (Exception e) {
                log.error("Error while retrieving pswt compliance categories for user: {}, between {} and {}, Client Type: {}",
                    userId, startTime, endTime, clientType);
                // One failed category search aborts the whole chart and returns null, discarding
                // categories already computed.
                return null;
            }
            // Categories with no matching vnts get neither a bar nor a label, which keeps
            // labels.get(i) paired with data.get(i).
            if (totalPswt != 0) {
                // Long division truncates: 2 compliant of 3 gives 200 / 3 = 66, whereas the score
                // display would round 66.67 to 67.
                data.add((compliantPswt * 100) / totalPswt);
                labels.add(clientType);
            }
        }

        chartDto.setData(data);
        chartDto.setLabels(labels);
        chartDto.setYLabel("Percentage");
        chartDto.setTitle("Percentage of PSWT Compliance (Client wise)");
        return chartDto;
    }

    /**
     * Hub-wide version of the client-wise chart: the same per-category loop, but the inner vnt
     * match uses hubCode and the window instead of the person.
     */
    @Override
    public ChartDto getBarChartData(String hubCode, Long startTime, Long endTime) {
        Long totalPswt;
        Long compliantPswt;
        Long psHoldLimit = 10 * 60 * 1000L;
        List<String> pswtComplianceCategories = ChartCategorizationConstants.CLIENT_TYPE_CATEGORIES;

        ChartDto chartDto = new ChartDto();
        List<String> labels = new ArrayList<>();
        List<Long> data = new ArrayList<>();
        for (String clientType : pswtComplianceCategories) {
            totalPswt = 0L;
            compliantPswt = 0L;
            SearchRequest searchRequest = new SearchRequest("scorecard_journey");

            SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
            searchSourceBuilder
                .size(0)
                .aggregation(AggregationBuilders.filter("ClientType", QueryBuilders.termQuery("clientType", clientType))
                    .subAggregation(
                        AggregationBuilders.nested("vntDtoList", "vntDtoList")
                            .subAggregation(AggregationBuilders.filter("Filtered",
                                QueryBuilders.boolQuery()
                                    .must(QueryBuilders.termQuery("vntDtoList.hubCode", hubCode))
                                    .must(QueryBuilders.rangeQuery("vntDtoList.arrivalTime")
                                        .gte(startTime).lte(endTime)
                                    )
                                )
                                .subAggregation(AggregationBuilders.filter("Compliant",
                                    QueryBuilders.boolQuery()
                                        .must(QueryBuilders.rangeQuery("vntDtoList.pitStopHold")
                                            .gt(psHoldLimit))
                                        .mustNot(QueryBuilders.termQuery("vntDtoList.psWaitingReason", "breakbulk"))
                                        .mustNot(QueryBuilders.termQuery("vntDtoList.psWaitingReason", "Diesel Filling"))
                                        .mustNot(QueryBuilders.termQuery("vntDtoList.psWaitingReason", "TDS hold"))
                                ))
                                .subAggregation(AggregationBuilders.filter("psHoldNull",
                                    QueryBuilders.boolQuery()
                                        .mustNot(QueryBuilders.existsQuery("vntDtoList.pitStopHold"))
                                ))
                            ))
            );


            searchRequest.source(searchSourceBuilder);
            try {
                SearchResponse response = elasticsearchClient.search(searchRequest);
                Filter clientTypeFilter = response.getAggregations().get("ClientType");
                Nested nested = clientTypeFilter.getAggregations().get("vntDtoList");
                Filter current = nested.getAggregations().get("Filtered");
                Long currentTotal = current.getDocCount();
                Filter currentCompliance = current.getAggregations().get("Compliant");
                Filter psHoldNull = current.getAggregations().get("psHoldNull");
                compliantPswt += currentTotal - currentCompliance.getDocCount() - psHoldNull.getDocCount();
                totalPswt += currentTotal;
            } catch (ArithmeticException e) {
                data.add(0L);
            } catch (Exception e) {
                log.error("Error while retrieving pswt compliance categories for hub: {}, between {} and {}, Client Type: {}",
                    hubCode, startTime, endTime, clientType);
                // As in the person chart, any search failure discards the whole chart.
                return null;
            }
            // Empty categories are omitted from both lists.
            if (totalPswt != 0) {
                data.add((compliantPswt * 100) / totalPswt);
                labels.add(clientType);
            }
        }

        chartDto.setData(data);
        chartDto.setLabels(labels);
        chartDto.setYLabel("Percentage");
        chartDto.setTitle("Percentage of PSWT Compliance (Client wise)");
        return chartDto;
    }

    /**
     * Formats the first argument as a whole percentage; any further arguments are ignored.
     * Math.round on a double returns a long, so 74.5 becomes "75%" and 66.67 becomes "67%". A null
     * array or a null first element returns null, and at least one argument is expected.
     */
    @Override
    public String getScoreDisplay(Double... value) {
        if (value == null || value[0] == null) {
            return null;
        }
        return Math.round((double) value[0]) + "%";
    }

    @Override
    public String getDisplayName() {
        return "PSWT Compliance";
    }

    /**
     * Picks the weight by the hub's pitstop type. Only hubs mapped to MPS get the MPS weight;
     * unmapped hubs and any other type fall back to the TPS weight.
     */
    @Override
    public Double getWeightageValue(String hubCode) {
        if ((PitstopClassificationConstants.PITSTOP_TYPE_MAP.get(hubCode)) != null
            && PitstopClassificationConstants.PITSTOP_TYPE_MAP.get(hubCode).equals(PitstopType.MPS)) {
            return WeightageConstants.PSWT_COMPLIANCE_MPS;
        }
        return WeightageConstants.PSWT_COMPLIANCE_TPS;
    }

    @Override
    public String getWeightageText() {
        return WeightageCalculationTextConstants.PSWT_COMPLIANCE;
    }

    @Override
    public List<Double> getPerformanceCategories() {
        return MetricsConstants.PSWT_COMPLIANCE;
    }

    /**
     * Turns numeric thresholds into labels in the same order, e.g. 87.5 becomes "88%".
     */
    @Override
    public List<String> formatPerformanceCategories(List<Double> categories) {
        return categories.stream()
            .map(x -> Math.round(x) + "%")
            .collect(Collectors.toList());
    }

    @Override
    public List<String> getExceptions() {
        return WeightageCalculationTextConstants.PSWT_EXCEPTIONS;
    }

    /**
     * Returns up to size journeys that have at least one vnt at the hub within the window,
     * optionally restricted to one person. Each qualifying vnt becomes a PswtReport row, and the
     * rows are wrapped in a single ReportWrapperDto.
     */
    @Override
    public List<Object> getJsonDataForPseQuery(int size, Long startTime, Long endTime, String hubCode, Long userId, List<UserSessionDto> userSessionDtoList) {
        // Only these source fields are fetched; any report field read below must be listed here or
        // it comes back null.
        String[] headers = new String[]
            {"vntDtoList.vntId", "vntDtoList.hubCode", "vntDtoList.pitStopHold", "vntDtoList.arrivalTime",
                "vntDtoList.departureTime", "vntDtoList.psWaitingReason", "vntDtoList.drivingPilotCode",
                "vntDtoList.responsiblePSE", "vntDtoList.drivingPilotName", "vntDtoList.drivingPilotHomeHub",
                "vntDtoList.pseName", "vntDtoList.pseCode", "journeyId", "tripCode", "vehicleNumber"
            };
        List<Object> output = new ArrayList<>();
        SearchRequest searchRequest = new SearchRequest("scorecard_journey");
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();

        // A userId of 0 drops the person filter, both in this query and in the per-vnt check
        // further down.
        if (userId == 0) {
            // no user given: all vnts of the hub
            searchSourceBuilder.size(size)
                .query(QueryBuilders
                    .nestedQuery("vntDtoList", QueryBuilders.boolQuery()
                        .must(QueryBuilders.termQuery("vntDtoList.hubCode", hubCode))
                        .must(QueryBuilders.rangeQuery("vntDtoList.arrivalTime")
                            .gte(startTime).lte(endTime)), ScoreMode.Total
                    )).fetchSource(headers, new String[]{});

        } else {
            // Same nested query with the extra responsiblePSE term.
            searchSourceBuilder.size(size)
                .query(QueryBuilders
                    .nestedQuery("vntDtoList", QueryBuilders.boolQuery()
                        .must(QueryBuilders.termQuery("vntDtoList.hubCode", hubCode))
                        .must(QueryBuilders.termQuery("vntDtoList.responsiblePSE", userId))
                        .must(QueryBuilders.rangeQuery("vntDtoList.arrivalTime")
                            .gte(startTime).lte(endTime)), ScoreMode.Total
                    )).fetchSource(headers, new String[]{});
        }

        searchRequest.source(searchSourceBuilder);
        try {
            SearchResponse response = elasticsearchClient.search(searchRequest);
            SearchHit[] searchHits = response.getHits().getHits();
            for (SearchHit searchHit : searchHits) {
                // A nested query selects whole journey documents, so this list holds every vnt of
                // the journey, including siblings at other hubs or times. That is why each vnt is
                // checked again below.
                List<Object> objects = (List<Object>) searchHit.getSourceAsMap().get("vntDtoList");
                // Journey-level values are read once and copied onto every row from this journey.
                Long journeyId = utilityService.castObjectToLong(searchHit.getSourceAsMap().get("journeyId"));
                String tripCode = (String) searchHit.getSourceAsMap().get("tripCode");
                String vehicleNumber = (String) searchHit.getSourceAsMap().get("vehicleNumber");
                for (Object object : objects) {
                    // A report object is made for each vnt, but it is added to the output only if
                    // the vnt passes the check below.
                    PswtReport pswtReport = new PswtReport();
                    pswtReport.setJourneyId(journeyId);
                    pswtReport.setTripCode(tripCode);
                    pswtReport.setVehicleNumber(vehicleNumber);

                    HashMap objectAsHashMap = (HashMap) object;
                    Long vntId = utilityService.castObjectToLong(objectAsHashMap.get("vntId"));
                    String hub = (String) objectAsHashMap.get("hubCode");
                    Long arrivalTime = (Long) objectAsHashMap.get("arrivalTime");
                    Long departureTime = (Long) objectAsHashMap.get("departureTime");
                    Long responsiblePSE = null;
                    Long pitstopHold = null;
                    // Both values are optional in the source and stay null when absent.
                    if (objectAsHashMap.get("pitStopHold") != null) {
                        pitstopHold = utilityService.castObjectToLong(objectAsHashMap.get("pitStopHold"));
                    }
                    if (objectAsHashMap.get("responsiblePSE") != null) {
                        responsiblePSE = utilityService.castObjectToLong(objectAsHashMap.get("responsiblePSE"));
                    }
                    // Repeats the query's conditions in Java with the same inclusive bounds. When
                    // a person is given, a vnt without responsiblePSE is dropped.
                    if (hub.equals(hubCode) &&
                        arrivalTime != null &&
                        ((arrivalTime >= startTime) &&
                            (arrivalTime <= endTime)) &&
                        (userId == 0 || ((responsiblePSE != null) && (responsiblePSE.equals(userId))))) {

                        // The timestamp is rendered in the IST zone, then the "+05:30" suffix is
                        // removed and the ISO "T" is replaced with a space, giving a "yyyy-MM-dd
                        // HH:mm:ss.SSS" style string.
                        String aT = new DateTime(arrivalTime).withZone(ChronosConstants.IST)
                            .toString().replace("+05:30", "")
                            .replace("T", " ");
                        pswtReport.setArrivalTime(aT);
                        pswtReport.setHubCode(hubCode);
                        if (departureTime != null) {
                            String dT = new DateTime(departureTime).withZone(ChronosConstants.IST)
                                .toString().replace("+05:30", "")
                                .replace("T", " ");
                            pswtReport.setDepartureTime(dT);
                        }
                        pswtReport.setVntId(vntId);

                        // Converts milliseconds to minutes rounded to two decimals: 754321 ms
                        // gives 75432100 / 60000 = 1257.2, which rounds to 1257 and becomes 12.57.
                        if (pitstopHold != null) {
                            pswtReport.setPitStopHold(Math.round(((double)pitstopHold * 100) / 60000) / 100d);
                        } else if (pswtReport.getDepartureTime() != null
                            && pswtReport.getArrivalTime() != null) {
                            // With no recorded hold but both times present, the hold is shown as
                            // 0.0; without a departure time it stays unset.
                            pswtReport.setPitStopHold(0.0);
                        }
                        if (objectAsHashMap.get("psWaitingReason") != null) {
                            pswtReport.setWaitingReason((String) objectAsHashMap.get("psWaitingReason"));
                        }

                        // The three pilot fields are filled only when a pilot code exists, even if
                        // a name or home hub is present without one.
                        if (objectAsHashMap.get("drivingPilotCode") != null) {
                            pswtReport.setPilotEmpCode((String) objectAsHashMap.get("drivingPilotCode"));
                            pswtReport.setPilotName((String) objectAsHashMap.get("drivingPilotName"));
                            pswtReport.setPilotHomeHub((String) objectAsHashMap.get("drivingPilotHomeHub"));
                        }
                        pswtReport.setPseName((String) objectAsHashMap.get("pseName"));
                        pswtReport.setPseEmpCode((String) objectAsHashMap.get("pseCode"));
                        output.add(pswtReport);
                    }
                }

            }

        } catch (Exception e) {
            // Any failure, including a cast of an unexpected source type, is logged with its stack
            // trace, and the whole report returns null.
            log.error("Error while retrieving query for pswt compliance", e);
            return null;
        }
        // The rows and the PswtReport header list travel together in one wrapper, returned as a
        // one-element list.
        ReportWrapperDto reportWrapperDto = ReportWrapperDto.builder()
            .reportData(output)
            .headerList(PswtReport.getHeaderDto())
            .build();
        return Arrays.asList(reportWrapperDto);
    }
}
