/*
 * Computes a waiting-time metric for a scorecard from the Elasticsearch index "scorecard_journey",
 * either for one user at a hub or for a whole hub. Each query reaches into the nested vntDtoList
 * entries, keeps those for the hub and arrival window, and drops three waiting reasons. It then
 * either averages pitStopHold through getAveragePswt, which converts the average to minutes and
 * formats it with getScoreDisplay, or counts entries per hold bucket to build a bar chart. Search
 * failures are caught and turned into placeholder results rather than thrown. The remaining
 * methods return weightage, category, label and exception constants, and JSON rows come from
 * PitstopWaitingComplianceService.
 */
package com.dortavik.prime.tracking.pilot.common.service.scorecard.impl;

import com.dortavik.prime.tracking.pilot.common.constants.scorecard.ChartCategorizationConstants;
import com.dortavik.prime.tracking.pilot.common.constants.scorecard.MetricsConstants;
import com.dortavik.prime.tracking.pilot.common.constants.scorecard.PitstopClassificationConstants;
import com.dortavik.prime.tracking.pilot.common.constants.scorecard.WeightageCalculationTextConstants;
import com.dortavik.prime.tracking.pilot.common.constants.scorecard.WeightageConstants;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.ChartDto;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.UserSessionDto;
import com.dortavik.prime.tracking.pilot.common.enums.scorecard.PitstopType;
import com.dortavik.prime.tracking.pilot.common.service.scorecard.AveragePitstopWaitingService;
import com.dortavik.prime.tracking.pilot.common.service.scorecard.PitstopWaitingComplianceService;
import com.dortavik.prime.tracking.pilot.common.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.filter.Filter;
import org.elasticsearch.search.aggregations.bucket.nested.Nested;
import org.elasticsearch.search.aggregations.metrics.avg.Avg;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AveragePitstopWaitingServiceImpl implements AveragePitstopWaitingService {

    private static final Logger log = LoggerFactory.getLogger(AveragePitstopWaitingServiceImpl.class);

    /**
     * Shared client for every search in this class; each method builds a fresh SearchRequest, so
     * calls hold no state between them.
     */
    @Autowired
    RestHighLevelClient elasticsearchClient;

    /**
     * Used only by getJsonDataForPseQuery, which forwards its arguments unchanged.
     */
    @Autowired
    PitstopWaitingComplianceService pitstopWaitingComplianceService;


    @Override
    public Pair<Double, String> getValueForPse(Long userId, Long startTime, Long endTime,
                                               String hubCode, List<UserSessionDto> sessionDtoList) {

        SearchRequest searchRequest = new SearchRequest("scorecard_journey");
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        // size(0) asks for aggregations only, with no hits. The nested aggregation makes the
        // filter and average run over individual vntDtoList entries rather than whole journey
        // documents. The names "vntDtoList", "Filtered" and "average" must match the lookups in
        // getAveragePswt. The arrival range is inclusive at both ends.
        searchSourceBuilder.size(0).aggregation(AggregationBuilders.nested("vntDtoList", "vntDtoList")
                .subAggregation(AggregationBuilders.filter("Filtered", QueryBuilders.boolQuery()
                        .must(QueryBuilders.termQuery("vntDtoList.responsiblePSE", userId))
                        .must(QueryBuilders.termQuery("vntDtoList.hubCode", hubCode))
                        .must(QueryBuilders.rangeQuery("vntDtoList.arrivalTime").gte(startTime).lte(endTime))
                        .must(QueryBuilders.rangeQuery("vntDtoList.pitStopHold").gte(0))
                        .mustNot(QueryBuilders.termQuery("vntDtoList.psWaitingReason", "breakbulk"))
                        .mustNot(QueryBuilders.termQuery("vntDtoList.psWaitingReason", "Diesel Filling"))
                        .mustNot(QueryBuilders.termQuery("vntDtoList.psWaitingReason", "TDS hold")))
                        .subAggregation(AggregationBuilders.avg("average").field("vntDtoList.pitStopHold"))));

        searchRequest.source(searchSourceBuilder);

        try {

            // The sessionDtoList argument plays no part in the query; only the user, hub and time
            // window filter the entries.
            return getAveragePswt(searchRequest);

        } catch (ArithmeticException e) {
            // An ArithmeticException yields 0.0 and "0 minutes", the same result as a real zero
            // average. Other failures yield the "--" used for no data.
            return new Pair<>(Double.valueOf(0.0), getScoreDisplay(Double.valueOf(0.0)));
        } catch (Exception e) {
            // Other failures, such as I/O errors from the client, are logged and return "--", the
            // same display getAveragePswt gives when no entries match.
            log.error("Error while computing average pswt for user: {}, between {} and {}",
                    userId, startTime, endTime, e);
            return new Pair<>(Double.valueOf(0.0), "--");
        }
    }

    @Override
    public Pair<Double, String> getValueForHub(String hubCode, Long startTime, Long endTime, Long userId,
                                               List<UserSessionDto> userSessionDtoList) {

        SearchRequest searchRequest = new SearchRequest("scorecard_journey");
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        // Unlike the per-user query, this has no responsiblePSE term, so it covers every entry at
        // the hub. It requires departureTime to exist instead of requiring pitStopHold >= 0.
        searchSourceBuilder.size(0).aggregation(AggregationBuilders.nested("vntDtoList", "vntDtoList")
                .subAggregation(AggregationBuilders.filter("Filtered", QueryBuilders.boolQuery()
                        .must(QueryBuilders.termQuery("vntDtoList.hubCode", hubCode))
                        .must(QueryBuilders.rangeQuery("vntDtoList.arrivalTime").gte(startTime).lte(endTime))
                        .must(QueryBuilders.existsQuery("vntDtoList.departureTime"))
                        .mustNot(QueryBuilders.termQuery("vntDtoList.psWaitingReason", "breakbulk"))
                        .mustNot(QueryBuilders.termQuery("vntDtoList.psWaitingReason", "Diesel Filling"))
                        .mustNot(QueryBuilders.termQuery("vntDtoList.psWaitingReason", "TDS hold")))
                        .subAggregation(AggregationBuilders.avg("average").field("vntDtoList.pitStopHold"))));

        searchRequest.source(searchSourceBuilder);

        try {

            return getAveragePswt(searchRequest);

        } catch (ArithmeticException e) {
            return new Pair<>(Double.valueOf(0.0), getScoreDisplay(Double.valueOf(0.0)));
        } catch (Exception e) {
            log.error("Error while computing average pswt for hub: {}, between {} and {}",
                    hubCode, startTime, endTime, e);
            return new Pair<>(Double.valueOf(0.0), "--");
        }
    }

    /**
     * Reads the three aggregation levels by the names set in the callers, so any request passed in
     * must use that same structure. IOException from the search is left for the caller's catch
     * blocks.
     */
    private Pair<Double, String> getAveragePswt(SearchRequest searchRequest) throws IOException {

        SearchResponse response = elasticsearchClient.search(searchRequest);

        Nested nested = response.getAggregations().get("vntDtoList");
        Filter filtered = nested.getAggregations().get("Filtered");
        Avg avg = filtered.getAggregations().get("average");

        Long totalDocs = filtered.getDocCount();

        // With no matching entries the method returns before the average is read, so an average
        // over nothing is never divided or displayed; the caller gets 0.0 with "--".
        if (totalDocs == 0) {
            return new Pair<>(0.0, "--");
        }

        // pitStopHold is averaged in milliseconds and divided by 60000. For example, an average of
        // 150000 gives 2.5, which getScoreDisplay shows as "3 minutes".
        Double value = avg.getValue() / (1000 * 60);  // converting millis to minutes
        return new Pair<>(value, getScoreDisplay(value));
    }

    @Override
    public ChartDto getBarChartData(Long userId, Long startTime, Long endTime, String hubCode,
                                    List<UserSessionDto> userSessionDtoList) {

        // One search runs per category bound, and the counts are added to data in the same order
        // as PSWT_CATEGORIES.
        List<Long> buckets = ChartCategorizationConstants.PSWT_CATEGORIES;
        Long previousBucket = 0L;
        List<Long> data = new ArrayList<>();

        for (Long bucket : buckets) {

            SearchRequest searchRequest = new SearchRequest("scorecard_journey");
            SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
            // Consecutive bounds form ranges that do not overlap: the lower bound is inclusive
            // only while previousBucket is 0. For example, bounds 10 and 20 give [0, 10] and then
            // (10, 20]. Holds above the last bound fall in no bucket and are not counted.
            searchSourceBuilder.size(0).aggregation(AggregationBuilders.nested("vntDtoList", "vntDtoList")
                    .subAggregation(AggregationBuilders.filter("Filtered", QueryBuilders.boolQuery()
                            .must(QueryBuilders.termQuery("vntDtoList.responsiblePSE", userId))
                            .must(QueryBuilders.termQuery("vntDtoList.hubCode", hubCode))
                            .must(QueryBuilders.rangeQuery("vntDtoList.arrivalTime").gte(startTime).lte(endTime))
                            .must(QueryBuilders.rangeQuery("vntDtoList.pitStopHold").from(previousBucket, previousBucket == 0L).lte(bucket))
                            .mustNot(QueryBuilders.termQuery("vntDtoList.psWaitingReason", "breakbulk"))
                            .mustNot(QueryBuilders.termQuery("vntDtoList.psWaitingReason", "Diesel Filling"))
                            .mustNot(QueryBuilders.termQuery("vntDtoList.psWaitingReason", "TDS hold")))));

            searchRequest.source(searchSourceBuilder);

            try {
                SearchResponse response = elasticsearchClient.search(searchRequest);

                Nested nested = response.getAggregations().get("vntDtoList");
                Filter filtered = nested.getAggregations().get("Filtered");

                // The doc count of the filter is the number of nested entries that fall in this
                // bucket, not the number of journeys.
                data.add(filtered.getDocCount());

            } catch (ArithmeticException e) {
                data.add(0L);
            } catch (Exception e) {
                log.error("Error while computing average pswt for user: {}, between {} and {}",
                        userId, startTime, endTime, e);
                // A single failed search discards every count gathered so far, so callers get
                // either a full chart or null, never a partial one.
                return null;
            }
            // Must run after the query so the next bucket starts where this one ended.
            previousBucket = bucket;
        }

        ChartDto chartDto = new ChartDto();
        // Labels are matched to data by position, so AVG_PSWT_LABELS needs one entry for each
        // bound in PSWT_CATEGORIES.
        chartDto.setLabels(ChartCategorizationConstants.AVG_PSWT_LABELS);
        chartDto.setData(data);
        chartDto.setYLabel("Minutes");
        chartDto.setTitle("Average PSWT (in minutes)");

        return chartDto;
    }


    @Override
    public ChartDto getBarChartData(String hubCode, Long startTime, Long endTime) {

        // Same bucketing as the per-user chart, but with no responsiblePSE term, so it counts
        // every qualifying entry at the hub.
        List<Long> buckets = ChartCategorizationConstants.PSWT_CATEGORIES;
        Long previousBucket = 0L;
        List<Long> data = new ArrayList<>();

        for (Long bucket : buckets) {

            SearchRequest searchRequest = new SearchRequest("scorecard_journey");
            SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
            searchSourceBuilder.size(0).aggregation(AggregationBuilders.nested("vntDtoList", "vntDtoList")
                    .subAggregation(AggregationBuilders.filter("Filtered", QueryBuilders.boolQuery()
                            .must(QueryBuilders.termQuery("vntDtoList.hubCode", hubCode))
                            .must(QueryBuilders.rangeQuery("vntDtoList.arrivalTime").gte(startTime).lte(endTime))
                            .must(QueryBuilders.rangeQuery("vntDtoList.pitStopHold").from(previousBucket, previousBucket == 0L).lte(bucket))
                            .mustNot(QueryBuilders.termQuery("vntDtoList.psWaitingReason", "breakbulk"))
                            .mustNot(QueryBuilders.termQuery("vntDtoList.psWaitingReason", "Diesel Filling"))
                            .mustNot(QueryBuilders.termQuery("vntDtoList.psWaitingReason", "TDS hold")))));

            searchRequest.source(searchSourceBuilder);

            try {
                SearchResponse response = elasticsearchClient.search(searchRequest);

                Nested nested = response.getAggregations().get("vntDtoList");
                Filter filtered = nested.getAggregations().get("Filtered");

                data.add(filtered.getDocCount());

            } catch (ArithmeticException e) {
                data.add(0L);
            } catch (Exception e) {
                log.error("Error while computing average pswt for hub: {}, between {} and {}",
                        hubCode, startTime, endTime, e);
                // As in the per-user chart, any failure ends the loop and yields null instead of a
                // partial chart.
                return null;
            }
            previousBucket = bucket;
        }

        ChartDto chartDto = new ChartDto();
        chartDto.setLabels(ChartCategorizationConstants.AVG_PSWT_LABELS);
        chartDto.setData(data);
        chartDto.setYLabel("Minutes");
        chartDto.setTitle("Average PSWT (in minutes)");

        return chartDto;
    }


    @Override
    public String getScoreDisplay(Double... value) {
        // Only the first vararg is read. A null array or a null first value shows as "0 minutes",
        // not "--".
        if (value == null || value[0] == null) {
            return "0 minutes";
        }

        // Math.round rounds half up to a long, so 2.5 shows as "3 minutes" and 2.4 as "2 minutes".
        return Math.round(value[0]) + " minutes";
    }

    @Override
    public String getDisplayName() {
        return "Average PSWT";
    }

    @Override
    public Double getWeightageValue(String hubCode) {
        // A hub missing from PITSTOP_TYPE_MAP, or mapped to any type other than MPS, falls through
        // to the TPS weight.
        if (PitstopClassificationConstants.PITSTOP_TYPE_MAP.get(hubCode) != null &&
                PitstopClassificationConstants.PITSTOP_TYPE_MAP.get(hubCode).equals(PitstopType.MPS)) {
            return WeightageConstants.AVERAGE_PSWT_MPS;
        }

        return WeightageConstants.AVERAGE_PSWT_TPS;
    }

    @Override
    public String getWeightageText() {
        return WeightageCalculationTextConstants.AVERAGE_PSWT;
    }

    @Override
    public List<Double> getPerformanceCategories() {
        return MetricsConstants.AVERAGE_PSWT;
    }

    @Override
    public List<String> formatPerformanceCategories(List<Double> categories) {
        // The list starts with the fixed header "Max mins", and each category is then rounded to
        // whole minutes; for example, [15.4, 30.0] becomes ["Max mins", "15 mins", "30 mins"]. The
        // result is a new mutable list each call.
        List<String> strList = new ArrayList<>(Collections.singletonList("Max mins"));
        strList.addAll(categories.stream().map(se -> Math.round(se) + " mins").collect(Collectors.toList()));
        return strList;
    }

    @Override
    public List<String> getExceptions() {
        return WeightageCalculationTextConstants.PSWT_EXCEPTIONS;
    }

    @Override
    public List<Object> getJsonDataForPseQuery(int size, Long startTime, Long endTime, String hubCode, Long userId,
                                               List<UserSessionDto> userSessionDtoList) {

        // Rows for this metric come from the compliance service; the argument order is passed
        // through exactly as received.
        return pitstopWaitingComplianceService.getJsonDataForPseQuery(
                size, startTime, endTime, hubCode, userId, userSessionDtoList);
    }
}
