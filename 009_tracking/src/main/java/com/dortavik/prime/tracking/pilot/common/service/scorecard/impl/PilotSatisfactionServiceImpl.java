/*
 * Computes a hub's pilot satisfaction score from survey answers on notifications stored in the
 * Elasticsearch index "scorecard_notification", along with a three-bar chart and a row-level
 * report. Each of the three queries selects documents by exact hubCode and a sentTimestamp window
 * that includes both ends, then reads counts or source fields from the response. All queries go
 * through the same injected client, and no other state is kept, so the methods can be called in
 * any order. Scores are formatted by getScoreDisplay. The per-user variants and getExceptions
 * return null.
 */
package com.dortavik.prime.tracking.pilot.common.service.scorecard.impl;

import com.dortavik.prime.tracking.pilot.common.constants.ChronosConstants;
import com.dortavik.prime.tracking.pilot.common.constants.scorecard.MetricsConstants;
import com.dortavik.prime.tracking.pilot.common.constants.scorecard.WeightageCalculationTextConstants;
import com.dortavik.prime.tracking.pilot.common.constants.scorecard.WeightageConstants;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.ChartDto;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.PilotSatisfactionReport;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.ReportWrapperDto;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.UserSessionDto;
import com.dortavik.prime.tracking.pilot.common.service.scorecard.PilotSatisfactionService;
import com.dortavik.prime.tracking.pilot.common.service.scorecard.PseScorecardUtilityService;
import com.dortavik.prime.tracking.pilot.common.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.filter.Filter;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PilotSatisfactionServiceImpl implements PilotSatisfactionService {

    private static final Logger log = LoggerFactory.getLogger(PilotSatisfactionServiceImpl.class);

    /**
     * Shared by every query in this class; each call builds its own SearchRequest, so nothing
     * about a request survives between calls.
     */
    @Autowired
    RestHighLevelClient elasticsearchClient;

    /**
     * Used here only to turn the notification "id" source value into a Long for the report row.
     */
    @Autowired
    PseScorecardUtilityService utilityService;

    /**
     * No per-user score is computed; callers receive null, not a Pair.
     */
    @Override
    public Pair<Double, String> getValueForPse(Long userId, Long startTime, Long endTime, String hubCode,
                                               List<UserSessionDto> sessionDtoList) {
        return null;
    }

    @Override
    public Pair<Double, String> getValueForHub(String hubCode, Long startTime, Long endTime, Long userId,
                                               List<UserSessionDto> userSessionDtoList) {

        // Counts only notifications that have a surveyAnswer field, so unanswered ones do not pull
        // the score down. The "positive" sub-filter then counts the answers equal to true.
        SearchRequest searchRequest = new SearchRequest("scorecard_notification");
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        // size(0) returns no hits, because only the two bucket document counts are read.
        searchSourceBuilder.size(0).aggregation(AggregationBuilders.filter("Filtered",
                QueryBuilders.boolQuery().must(
                        QueryBuilders.termQuery("hubCode", hubCode)).must(
                        QueryBuilders.rangeQuery("sentTimestamp").gte(startTime).lte(endTime))
                        .must(QueryBuilders.existsQuery("surveyAnswer")))
                .subAggregation(AggregationBuilders.filter("positive",
                        QueryBuilders
                                .termQuery("surveyAnswer", true))));
        searchRequest.source(searchSourceBuilder);
        try {
            SearchResponse response = elasticsearchClient.search(searchRequest);
            Filter filtered = response.getAggregations().get("Filtered");
            Filter positive = filtered.getAggregations().get("positive");
            // With no answered survey in the window, the score is 100 and the display is "--", so
            // the division below never sees a zero divisor.
            if (filtered.getDocCount() == 0) {
                return new Pair<>(100D, "--");
            }
            // Share of answers that are positive, in percent: 45 true out of 60 answered gives 45
            // * 100 / 60 = 75.0, displayed as "75%".
            Double value = positive.getDocCount() * 100D / filtered.getDocCount();
            return new Pair<>(value, getScoreDisplay(value));
        } catch (Exception e) {
            log.error("Error while retrieving pilot utilization for hub: {}, between {} and {}",
                    hubCode, startTime, endTime);
        }
        // Reached only after the catch above, so a failed query scores 0 and displays "0%".
        return new Pair<>(0D, getScoreDisplay(0D));
    }

    @Override
    public ChartDto getBarChartData(Long userId, Long startTime, Long endTime, String hubCode,
                                    List<UserSessionDto> userSessionDtoList) {
        // The per-user chart is not built here; callers receive null.
        return null;
    }

    @Override
    public ChartDto getBarChartData(String hubCode, Long startTime, Long endTime) {

        // This label order must match the order of the three data.add calls below.
        List<String> labels = Arrays.asList("Not Answered", "Positive", "Negative");
        List<Long> data = new ArrayList<>();
        SearchRequest searchRequest = new SearchRequest("scorecard_notification");
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        // Unlike the hub score, this query has no exists filter, so "Filtered" counts every
        // notification sent in the window. That lets unanswered ones be derived as the remainder
        // of the total.
        searchSourceBuilder.size(0).aggregation(AggregationBuilders.filter("Filtered", QueryBuilders.boolQuery()
                .must(QueryBuilders.termQuery("hubCode", hubCode))
                .must(QueryBuilders.rangeQuery("sentTimestamp").gte(startTime).lte(endTime)))
                .subAggregation(AggregationBuilders.filter("positive",
                        QueryBuilders.termQuery("surveyAnswer", true)))
                .subAggregation(AggregationBuilders.filter("negative",
                        QueryBuilders.termQuery("surveyAnswer", false))));
        searchRequest.source(searchSourceBuilder);
        try {
            SearchResponse response = elasticsearchClient.search(searchRequest);
            Filter filtered = response.getAggregations().get("Filtered");
            Filter positive = filtered.getAggregations().get("positive");
            Filter negative = filtered.getAggregations().get("negative");
            if (filtered.getDocCount() == 0) {
                // An empty window yields three zero bars instead of dividing by zero.
                return new ChartDto(labels, Arrays.asList(0L, 0L, 0L), "Percentage", "Pilot Satisfaction Score");
            }
            // Each share is truncated by long division, so the bars may sum to less than 100. For
            // example, 7 sent with 2 positive and 1 negative gives 57, 28 and 14.
            data.add((filtered.getDocCount() - positive.getDocCount() - negative.getDocCount()) * 100L /
                    filtered.getDocCount());
            data.add(positive.getDocCount() * 100L / filtered.getDocCount());
            data.add(negative.getDocCount() * 100L / filtered.getDocCount());
        } catch (Exception e) {
            log.error("Error while retrieving pilot utilization for hub: {}, between {} and {}",
                    hubCode, startTime, endTime);
            // On any failure the caller receives null, not an empty chart.
            return null;
        }
        return new ChartDto(labels, data, "Percentage", "Pilot Satisfaction Score");
    }

    @Override
    public String getScoreDisplay(Double... value) {
        // Only the first argument is read. Math.round rounds half up to a long, so 74.5 becomes
        // "75%"; a null value gives null rather than a string.
        if (value == null || value[0] == null) {
            return null;
        } else {
            return Math.round(value[0]) + "%";
        }
    }

    @Override
    public String getDisplayName() {
        return "Pilot Satisfaction Score";
    }

    @Override
    public Double getWeightageValue(String hubCode) {
        // The hubCode is ignored: every hub gets the same weight.
        return WeightageConstants.PILOT_SATISFACTION_SCORE;
    }

    @Override
    public String getWeightageText() {
        return WeightageCalculationTextConstants.PILOT_SATISFACTION_SCORE;
    }

    @Override
    public List<Double> getPerformanceCategories() {
        return MetricsConstants.PILOT_SATISFACTION;
    }

    @Override
    public List<String> formatPerformanceCategories(List<Double> categories) {
        // Each category is rounded and given a percent sign, so 33.3 becomes "33%".
        return categories.stream().map(x -> Math.round(x) + "%").collect(Collectors.toList());
    }

    @Override
    public List<String> getExceptions() {
        return null;
    }

    @Override
    public List<Object> getJsonDataForPseQuery(int size, Long startTime, Long endTime, String hubCode,
                                               Long userId, List<UserSessionDto> userSessionDtoList) {
        // These names serve as the _source include list, so each hit carries only these fields.
        String[] headers = {"hubCode", "id", "empCode", "userName", "userHomePitstop",
                "title", "topic", "surveyAnswer", "sentTimestamp",
                "openedTimestamp", "deliveredTimestamp"};

        List<Object> output = new ArrayList<>();
        SearchRequest searchRequest = new SearchRequest("scorecard_notification");
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        // size caps the number of report rows. No sort is set, so which hits fill the cap is left
        // to Elasticsearch.
        searchSourceBuilder.size(size)
                .query(QueryBuilders.boolQuery()
                        .must(QueryBuilders.termQuery("hubCode", hubCode))
                        .must(QueryBuilders.rangeQuery("sentTimestamp").gte(startTime).lte(endTime)))
                .fetchSource(headers, new String[]{});
        searchRequest.source(searchSourceBuilder);
        try {
            SearchResponse response = elasticsearchClient.search(searchRequest);
            SearchHit[] searchHits = response.getHits().getHits();
            for (SearchHit searchHit : searchHits) {
                PilotSatisfactionReport report = new PilotSatisfactionReport();
                report.setNotificationId(utilityService.castObjectToLong(searchHit.getSourceAsMap().get("id")));
                report.setPilotEmpCode((String) searchHit.getSourceAsMap().get("empCode"));
                report.setPilotName((String) searchHit.getSourceAsMap().get("userName"));
                report.setPilotHomePS((String) searchHit.getSourceAsMap().get("userHomePitstop"));
                if (searchHit.getSourceAsMap().get("sentTimestamp") != null) {
                    // The map value goes to Joda's DateTime(Object) constructor, which accepts
                    // epoch millis or ISO strings. The string replaces assume the zone prints as
                    // +05:30 and give "yyyy-MM-dd HH:mm:ss.SSS".
                    String sentTimestamp = new DateTime(searchHit.getSourceAsMap().get("sentTimestamp"))
                            .withZone(ChronosConstants.IST).toString().replace("+05:30", "")
                            .replace("T", " ");
                    report.setSentTimestamp(sentTimestamp);
                }
                // Same conversion as sentTimestamp; the field is left unset when it is absent from
                // the source.
                if (searchHit.getSourceAsMap().get("deliveredTimestamp") != null) {
                    String deliveredTimestamp = new DateTime(searchHit.getSourceAsMap()
                            .get("deliveredTimestamp"))
                            .withZone(ChronosConstants.IST).toString().replace("+05:30", "")
                            .replace("T", " ");
                    report.setDeliveredTimestamp(deliveredTimestamp);
                }
                if (searchHit.getSourceAsMap().get("openedTimestamp") != null) {
                    String openedTimestamp = new DateTime(searchHit.getSourceAsMap().get("openedTimestamp"))
                            .withZone(ChronosConstants.IST).toString().replace("+05:30", "")
                            .replace("T", " ");
                    report.setOpenedTimestamp(openedTimestamp);
                }
                report.setTitle((String) searchHit.getSourceAsMap().get("title"));
                report.setTopic((String) searchHit.getSourceAsMap().get("topic"));
                // The stored value is expected to be a Boolean. When it is absent, the report's
                // answer stays unset rather than being shown as "false".
                Boolean surveyAnswer = (Boolean) searchHit.getSourceAsMap().get("surveyAnswer");
                if (surveyAnswer != null) {
                    report.setSurveyAnswer(surveyAnswer.toString());
                }

                output.add(report);
            }
        } catch (Exception e) {
            log.error("Error while retrieving query for satisfaction data", e);
            return null;
        }
        // All rows go into a single wrapper with the report's header list. A query failure returns
        // null instead.
        ReportWrapperDto reportWrapperDto = ReportWrapperDto.builder()
                .reportData(output).headerList(PilotSatisfactionReport.getHeaderDto()).build();
        return Arrays.asList(reportWrapperDto);
    }
}
