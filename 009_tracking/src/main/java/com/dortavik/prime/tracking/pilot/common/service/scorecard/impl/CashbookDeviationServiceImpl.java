/*
 * Computes a cashbook deviation metric for a scorecard from the Elasticsearch index
 * scorecard_journey. In that index each journey holds nested VNT entries, and each VNT holds
 * nested cashbook entries with approved and actual amounts. The two value methods build a
 * nested–filter–nested aggregation that sums both amounts for one PSE or one hub over an inclusive
 * arrival-time window. The private getCashbookDeviation then turns those sums into a percentage
 * overspend and its display text through getScoreDisplay. The chart methods run the same kind of
 * aggregation once per expense type to produce per-type overspend bars, and getJsonDataForPseQuery
 * fetches raw journeys and flattens matching cashbook entries into report rows, while the
 * remaining methods return fixed constants for weighting and categorising the metric.
 */
package com.dortavik.prime.tracking.pilot.common.service.scorecard.impl;

import com.dortavik.prime.tracking.pilot.common.constants.scorecard.MetricsConstants;
import com.dortavik.prime.tracking.pilot.common.constants.scorecard.WeightageCalculationTextConstants;
import com.dortavik.prime.tracking.pilot.common.constants.scorecard.WeightageConstants;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.CashbookDeviationReport;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.ChartDto;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.ReportWrapperDto;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.UserSessionDto;
import com.dortavik.prime.tracking.pilot.common.service.scorecard.CashbookDeviationService;
import com.dortavik.prime.tracking.pilot.common.service.scorecard.PseScorecardUtilityService;
import com.dortavik.prime.tracking.pilot.common.util.Pair;

import java.io.IOException;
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
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.bucket.filter.Filter;
import org.elasticsearch.search.aggregations.bucket.nested.Nested;
import org.elasticsearch.search.aggregations.metrics.sum.Sum;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static org.elasticsearch.index.query.QueryBuilders.boolQuery;
import static org.elasticsearch.index.query.QueryBuilders.nestedQuery;
import static org.elasticsearch.index.query.QueryBuilders.rangeQuery;
import static org.elasticsearch.index.query.QueryBuilders.termQuery;
import static org.elasticsearch.search.aggregations.AggregationBuilders.filter;
import static org.elasticsearch.search.aggregations.AggregationBuilders.nested;
import static org.elasticsearch.search.aggregations.AggregationBuilders.sum;

/**
 * Spring service bean whose only state is the two injected collaborators, so calls share no
 * mutable data and may be made in any order.
 */
@Service
public class CashbookDeviationServiceImpl implements CashbookDeviationService {

    private static final Logger log = LoggerFactory.getLogger(CashbookDeviationServiceImpl.class);
    /**
     * Client for every search below; each public method issues its own requests against
     * scorecard_journey.
     */
    @Autowired
    RestHighLevelClient elasticsearchClient;

    /**
     * Used only when flattening report rows, to turn numeric source values into Long.
     */
    @Autowired
    PseScorecardUtilityService utilityService;

    /**
     * Runs the search and reads the aggregation tree by the names the callers gave it (vntDtoList,
     * Filtered, cashbookDtoList, ApprovedCash, ActualCash), so renaming an aggregation in a caller
     * means renaming it here too. The Double is the overspend as a percentage of the approved
     * amount, and the String is its display text.
     */
    private Pair<Double, String> getCashbookDeviation(SearchRequest searchRequest) throws IOException {
        SearchResponse response = elasticsearchClient.search(searchRequest);
        Nested nested = response.getAggregations().get("vntDtoList");
        Filter filtered = nested.getAggregations().get("Filtered");
        Nested cashBook = filtered.getAggregations().get("cashbookDtoList");
        Sum approvedCash = cashBook.getAggregations().get("ApprovedCash");
        Sum actualCash = cashBook.getAggregations().get("ActualCash");

        // Both sums are 0 when no cashbook entries fall inside the filter, and also when every
        // matched amount is zero; either way the display is "--" rather than "0%".
        if (actualCash.getValue() == 0 && approvedCash.getValue() == 0) {
            return new Pair<>(0.0, "--");
        } else if (actualCash.getValue() <= approvedCash.getValue()) {
            return new Pair<>(0.0, getScoreDisplay(0.0));
        } else if (approvedCash.getValue() == 0) {
            return new Pair<>(actualCash.getValue() * 100, getScoreDisplay(actualCash.getValue() * 100));
        }

        // Overspend relative to approval: approved 200 and actual 250 give (50 * 100) / 200 =
        // 25.0, shown as "25%".
        Double value = ((actualCash.getValue() - approvedCash.getValue()) * 100) / (approvedCash.getValue());
        return new Pair<>(value, getScoreDisplay(value));
    }


    @Override
    public Pair<Double, String> getValueForPse(Long userId, Long startTime, Long endTime, String hubCode, List<UserSessionDto> sessionDtoList) {
        SearchRequest searchRequest = new SearchRequest("scorecard_journey");
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        // size(0) returns no hits, only the sums. The filter keeps VNTs whose responsible PSE is
        // userId, whose hub is hubCode and whose arrival time lies in [startTime, endTime]
        // inclusive; the inner nested level then sums every cashbook entry of those VNTs.
        searchSourceBuilder.size(0)
                .aggregation(nested("vntDtoList", "vntDtoList")
                        .subAggregation(
                                filter("Filtered",
                                        boolQuery()
                                                .must(termQuery("vntDtoList.responsiblePSE", userId))
                                                .must(termQuery("vntDtoList.hubCode", hubCode))
                                                .must(rangeQuery("vntDtoList.arrivalTime").gte(startTime).lte(endTime))
                                )
                                        .subAggregation(
                                                nested("cashbookDtoList", "vntDtoList.cashbookDtoList")
                                                        .subAggregation(sum("ApprovedCash").field("vntDtoList.cashbookDtoList.approvedAmount"))
                                                        .subAggregation(sum("ActualCash").field("vntDtoList.cashbookDtoList.actualAmount"))
                                        )
                        )
                );
        searchRequest.source(searchSourceBuilder);
        // A failed search is logged with its cause and reported as 0.0 with a "--" display, so it
        // is not taken for no overspend.
        try {
            return getCashbookDeviation(searchRequest);
        } catch (ArithmeticException e) {
            // An ArithmeticException is reported as 0.0 with "0%", the same as no overspend,
            // unlike the other failures below.
            return new Pair<>(0.0, getScoreDisplay(0.0));
        } catch (Exception e) {
            log.error("Error while retrieving cashbook deviation for user: {}, between {} and {}", userId, startTime, endTime, e);
            return new Pair<>(0.0, "--");
        }
    }

    @Override
    public Pair<Double, String> getValueForHub(String hubCode, Long startTime, Long endTime, Long userId,List<UserSessionDto> userSessionDtoList) {
        SearchRequest searchRequest = new SearchRequest("scorecard_journey");
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        // Same aggregation as getValueForPse without the PSE term, so every VNT of the hub in the
        // window is summed; the userId argument takes no part in the query.
        searchSourceBuilder.size(0)
                .aggregation(nested("vntDtoList", "vntDtoList")
                        .subAggregation(
                                filter("Filtered",
                                        boolQuery()
                                                .must(termQuery("vntDtoList.hubCode", hubCode))
                                                .must(rangeQuery("vntDtoList.arrivalTime").gte(startTime).lte(endTime))
                                )
                                        .subAggregation(
                                                nested("cashbookDtoList", "vntDtoList.cashbookDtoList")
                                                        .subAggregation(sum("ApprovedCash").field("vntDtoList.cashbookDtoList.approvedAmount"))
                                                        .subAggregation(sum("ActualCash").field("vntDtoList.cashbookDtoList.actualAmount"))
                                        )
                        )
                );
        searchRequest.source(searchSourceBuilder);
        try {
            return getCashbookDeviation(searchRequest);
        } catch (ArithmeticException e) {
            return new Pair<>(0.0, getScoreDisplay(0.0));
        } catch (Exception e) {
            log.error("Error while retrieving cashbook deviation for hub: {}, between {} and {}", hubCode, startTime, endTime, e);
            return new Pair<>(0.0, "--");
        }
    }

    @Override
    public ChartDto getBarChartData(Long userId, Long startTime, Long endTime, String hubCode, List<UserSessionDto> userSessionDtoList) {
        // data and outputLabels are filled in step, so index i of one belongs to index i of the
        // other.
        List<Long> data = new ArrayList<>();
        // Fixed expense types, queried in this order; the chart keeps this order for the types it
        // includes.
        List<String> labels = Arrays.asList("RTO", "OTHER_EXPENSES", "Border", "STO", "TOLL");
        List<String> outputLabels = new ArrayList<>();

        // One search per expense type, so each call makes five round trips.
        for (String label : labels) {
            SearchRequest searchRequest = new SearchRequest("scorecard_journey");
            SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
            // This filter holds only the PSE and the arrival window. An extra ExpenseType filter
            // inside the cashbook nesting limits both sums to entries whose expenseType equals the
            // current label.
            searchSourceBuilder.size(0)
                    .aggregation(nested("vntDtoList", "vntDtoList")
                            .subAggregation(
                                    filter("Filtered",
                                            boolQuery()
                                                    .must(termQuery("vntDtoList.responsiblePSE", userId))
                                                    .must(rangeQuery("vntDtoList.arrivalTime").gte(startTime).lte(endTime))
                                    )
                                            .subAggregation(
                                                    nested("cashbookDtoList", "vntDtoList.cashbookDtoList")
                                                            .subAggregation(
                                                                    filter("ExpenseType",
                                                                            termQuery("vntDtoList.cashbookDtoList.expenseType", label))
                                                                            .subAggregation(sum("ApprovedCash").field("vntDtoList.cashbookDtoList.approvedAmount"))
                                                                            .subAggregation(sum("ActualCash").field("vntDtoList.cashbookDtoList.actualAmount"))

                                                            )

                                            )
                            )
                    );
            searchRequest.source(searchSourceBuilder);
            try {
                SearchResponse response = elasticsearchClient.search(searchRequest);
                Nested nested = response.getAggregations().get("vntDtoList");
                Filter filtered = nested.getAggregations().get("Filtered");
                Nested cashBook = filtered.getAggregations().get("cashbookDtoList");
                // The read path has the extra ExpenseType level, so these names must match the
                // builder above.
                Filter expenseType = cashBook.getAggregations().get("ExpenseType");
                Sum approvedCash = expenseType.getAggregations().get("ApprovedCash");
                Sum actualCash = expenseType.getAggregations().get("ActualCash");


                // The loop variable is renamed only after the request was built, so the query
                // still matches "OTHER_EXPENSES" while the chart shows "OTHER".
                if (label.equals("OTHER_EXPENSES")) {
                    label = "OTHER";
                }

                // Only overspent types get a bar. A type with no entries, or with actual at or
                // under approved, is left out, so the chart can have fewer than five bars or none.
                // Example: approved 400 and actual 500 give Math.round(25.0) = 25.
                if (approvedCash.getValue() != 0 && actualCash.getValue() > approvedCash.getValue()) {
                    Double deviation = ((actualCash.getValue() - approvedCash.getValue()) * 100) / (approvedCash.getValue());
                    data.add(Math.round(deviation));
                    outputLabels.add(label);
                } else if (approvedCash.getValue() == 0 && actualCash.getValue() != 0) {
                    data.add(Math.round(actualCash.getValue() * 100));
                    outputLabels.add(label);
                }
            } catch (ArithmeticException e) {
                // Skips this type and moves to the next; bars already added stay in the chart.
                continue;
            } catch (Exception e) {
                log.error("Error while retrieving cashbook deviation for user: {}, between {} and {}", userId, startTime, endTime, e);
                // A failed search leaves out only that expense type, as an ArithmeticException does.
                continue;
            }
        }
        return new ChartDto(outputLabels, data, "Percentage", "Percentage of cashbook deviation");
    }

    /**
     * Hub-wide version of the per-PSE chart: the filter uses hubCode and the arrival window, with
     * the same per-type loop, "OTHER" renaming and inclusion rules.
     */
    @Override
    public ChartDto getBarChartData(String hubCode, Long startTime, Long endTime) {
        List<Long> data = new ArrayList<>();
        List<String> labels = Arrays.asList("RTO", "OTHER_EXPENSES", "Border", "STO", "TOLL");
        List<String> outputLabels = new ArrayList<>();

        for (String label : labels) {
            SearchRequest searchRequest = new SearchRequest("scorecard_journey");
            SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
            searchSourceBuilder.size(0)
                    .aggregation(nested("vntDtoList", "vntDtoList")
                            .subAggregation(
                                    filter("Filtered",
                                            boolQuery()
                                                    .must(termQuery("vntDtoList.hubCode", hubCode))
                                                    .must(rangeQuery("vntDtoList.arrivalTime").gte(startTime).lte(endTime))
                                    )
                                            .subAggregation(
                                                    nested("cashbookDtoList", "vntDtoList.cashbookDtoList")
                                                            .subAggregation(
                                                                    filter("ExpenseType",
                                                                            termQuery("vntDtoList.cashbookDtoList.expenseType", label))
                                                                            .subAggregation(sum("ApprovedCash").field("vntDtoList.cashbookDtoList.approvedAmount"))
                                                                            .subAggregation(sum("ActualCash").field("vntDtoList.cashbookDtoList.actualAmount"))

                                                            )

                                            )
                            )
                    );
            searchRequest.source(searchSourceBuilder);
            try {
                SearchResponse response = elasticsearchClient.search(searchRequest);
                Nested nested = response.getAggregations().get("vntDtoList");
                Filter filtered = nested.getAggregations().get("Filtered");
                Nested cashBook = filtered.getAggregations().get("cashbookDtoList");
                Filter expenseType = cashBook.getAggregations().get("ExpenseType");
                Sum approvedCash = expenseType.getAggregations().get("ApprovedCash");
                Sum actualCash = expenseType.getAggregations().get("ActualCash");


                if (label.equals("OTHER_EXPENSES")) {
                    label = "OTHER";
                }

                if (approvedCash.getValue() != 0 && actualCash.getValue() > approvedCash.getValue()) {
                    Double deviation = ((actualCash.getValue() - approvedCash.getValue()) * 100) / (approvedCash.getValue());
                    data.add(Math.round(deviation));
                    outputLabels.add(label);
                } else if (approvedCash.getValue() == 0 && actualCash.getValue() != 0) {
                    data.add(Math.round(actualCash.getValue() * 100));
                    outputLabels.add(label);
                }
            } catch (ArithmeticException e) {
                continue;
            } catch (Exception e) {
                log.error("Error while retrieving cashbook deviation for hub: {}, between {} and {}", hubCode, startTime, endTime, e);
                continue;
            }
        }
        return new ChartDto(outputLabels, data, "Percentage", "Percentage of cashbook deviation");
    }

    /**
     * Only the first argument is used. It is rounded half up to a whole number, e.g. 24.5 gives
     * "25%" and 0.0 gives "0%"; a null array or a null first element gives "0%".
     */
    @Override
    public String getScoreDisplay(Double... value) {
        if (value == null || value[0] == null) {
            return "0%";
        }
        return Math.round(value[0]) + "%";
    }


    @Override
    public String getDisplayName() {
        return "Cashbook Deviation";
    }

    /**
     * Returns the same constant for every hub; hubCode is not consulted.
     */
    @Override
    public Double getWeightageValue(String hubCode) {
        return WeightageConstants.CASHBOOK_DEVIATION;
    }

    @Override
    public String getWeightageText() {
        return WeightageCalculationTextConstants.CASHBOOK_DEVIATION;
    }

    @Override
    public List<Double> getPerformanceCategories() {
        return MetricsConstants.CASHBOOK_DEVIATION;
    }

    /**
     * Prepends a fixed "100%" entry before the rounded categories, e.g. [50.0, 25.4] gives
     * ["100%", "50%", "25%"], so the result has one more entry than the input.
     */
    @Override
    public List<String> formatPerformanceCategories(List<Double> categories) {
        List<String> formatted = new ArrayList<>(Collections.singletonList("100%"));
        formatted.addAll(categories.stream().map(x -> Math.round(x) + "%").collect(Collectors.toList()));
        return formatted;
    }

    @Override
    public List<String> getExceptions() {
        return null;
    }

    /**
     * Builds report rows, one per cashbook entry, for VNTs of hubCode that arrived in the window
     * and, when userId is non-zero, were handled by that PSE. size caps the number of journey
     * documents fetched, not the number of rows, since one journey can yield many rows.
     */
    @Override
    public List<Object> getJsonDataForPseQuery(int size, Long startTime, Long endTime, String hubCode, Long userId, List<UserSessionDto> userSessionDtoList) {

        // Only these source fields are fetched, so any field read below must be listed here or it
        // comes back absent.
        String[] headers = new String[]{"vntDtoList.cashbookDtoList.expenseId", "vntDtoList.cashbookDtoList.expenseType",
                "vntDtoList.cashbookDtoList.expenseName", "vntDtoList.cashbookDtoList.approvedAmount",
                "vntDtoList.cashbookDtoList.actualAmount", "vntDtoList.cashbookDtoList.pilotEmpCode",
                "vntDtoList.cashbookDtoList.pilotName", "vntDtoList.cashbookDtoList.pilotHomePitstop",
                "vntDtoList.vntId", "vntDtoList.hubCode", "vntDtoList.responsiblePSE", "vntDtoList.arrivalTime", "journeyId", "tripCode", "vehicleNumber"};
        List<Object> output = new ArrayList<>();
        SearchRequest searchRequest = new SearchRequest("scorecard_journey");
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        // A userId of 0 means all PSEs of the hub: the PSE term is dropped from the query, and the
        // per-VNT check below accepts any PSE.
        if (userId != 0) {
            searchSourceBuilder.size(size).query(
                    nestedQuery("vntDtoList",
                            boolQuery()
                                    .must(rangeQuery("vntDtoList.arrivalTime").gte(startTime).lte(endTime))
                                    .must(termQuery("vntDtoList.hubCode", hubCode))
                                    .must(termQuery("vntDtoList.responsiblePSE", userId)),
                            ScoreMode.Total))
                    .fetchSource(headers, new String[]{});

        } else {
            searchSourceBuilder.size(size).query(
                    nestedQuery("vntDtoList",
                            boolQuery()
                                    .must(rangeQuery("vntDtoList.arrivalTime").gte(startTime).lte(endTime))
                                    .must(termQuery("vntDtoList.hubCode", hubCode)),
                            ScoreMode.Total))
                    .fetchSource(headers, new String[]{});
        }
        searchRequest.source(searchSourceBuilder);
        try {
            SearchResponse response = elasticsearchClient.search(searchRequest);
            SearchHit[] searchHits = response.getHits().getHits();

            for (SearchHit searchHit : searchHits) {
                // journeyId, tripCode and vehicleNumber are journey-level values, copied onto
                // every row built from this hit.
                List<Object> objects = (List<Object>) searchHit.getSourceAsMap().get("vntDtoList");
                Long journeyId = utilityService.castObjectToLong(searchHit.getSourceAsMap().get("journeyId"));
                String tripCode = (String) searchHit.getSourceAsMap().get("tripCode");
                String vehicleNumber = (String) searchHit.getSourceAsMap().get("vehicleNumber");

                for (Object object : objects) {
                    // Each VNT, and below each cashbook entry, is read as a map of its source
                    // fields, with values cast to the types the report expects.
                    HashMap vntMap = (HashMap) object;
                    Long vntId = utilityService.castObjectToLong(vntMap.get("vntId"));
                    String hub = (String) vntMap.get("hubCode");

                    // PSE and arrival time stay null when missing. A null arrival time always
                    // makes the check below reject the VNT; a null PSE does so only when userId is
                    // non-zero.
                    Long responsiblePSE = null;
                    if (vntMap.get("responsiblePSE") != null) {
                        responsiblePSE = utilityService.castObjectToLong(vntMap.get("responsiblePSE"));

                    }

                    Long arrivalTime = vntMap.get("arrivalTime") != null ? utilityService.castObjectToLong(vntMap.get("arrivalTime")) : null;

                    // The nested query returns every journey with at least one matching VNT, along
                    // with all of that journey's VNTs. This repeats the hub, arrival time and PSE
                    // checks per VNT so that other VNTs in the same journey are dropped. A userId
                    // of 0 accepts any PSE. A null PSE never matches a non-zero userId.
                    if (hub.equals(hubCode) && arrivalTime != null && arrivalTime >= startTime && arrivalTime <= endTime
                            && (userId == 0 || (responsiblePSE != null && responsiblePSE.equals(userId)))) {
                        List<Object> cashbook = (List<Object>) vntMap.get("cashbookDtoList");
                        // A matching VNT without cashbook entries adds no rows.
                        if (cashbook == null)
                            continue;
                        for (Object o : cashbook) {
                            CashbookDeviationReport report = new CashbookDeviationReport();
                            report.setJourneyId(journeyId);
                            report.setTripCode(tripCode);
                            report.setVehicleNumber(vehicleNumber);
                            report.setVntId(vntId);

                            HashMap map = (HashMap) o;
                            Long expenseId = utilityService.castObjectToLong(map.get("expenseId"));
                            report.setExpenseId(expenseId);

                            String expenseType = (String) map.get("expenseType");
                            report.setExpenseType(expenseType);

                            String expenseName = (String) map.get("expenseName");
                            report.setExpenseName(expenseName);

                            // Missing amounts are recorded as 0.0, so every row has both amounts
                            // set.
                            if (map.get("approvedAmount") != null) {
                                Double approvedAmount = (Double) map.get("approvedAmount");
                                report.setApprovedAmount(approvedAmount);
                            } else {
                                report.setApprovedAmount(0.0);
                            }
                            if (map.get("actualAmount") != null) {
                                Double actualAmount = (Double) map.get("actualAmount");
                                report.setActualAmount(actualAmount);
                            } else {
                                report.setActualAmount(0.0);
                            }
                            report.setPilotEmpCode((String) map.get("pilotEmpCode"));
                            report.setPilotName((String) map.get("pilotName"));
                            report.setPilotHomePitstop((String) map.get("pilotHomePitstop"));

                            output.add(report);
                        }

                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a bad cast while reading the source, discards the rows built
            // so far and returns null instead of a list.
            log.error("Error while retrieving query for auto allocation ", e);
            return null;
        }
        // All rows go into a single wrapper together with the report's header list, and the
        // wrapper is returned as a one-element list.
        ReportWrapperDto reportWrapperDto = ReportWrapperDto.builder()
                .reportData(output)
                .headerList(CashbookDeviationReport.getHeaderDto())
                .build();
        return Arrays.asList(reportWrapperDto);
    }
}
