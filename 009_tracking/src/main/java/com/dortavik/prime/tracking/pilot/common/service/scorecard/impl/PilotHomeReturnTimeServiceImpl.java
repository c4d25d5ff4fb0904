/*
 * Computes a hub's pilot return metric from the scorecard_duty Elasticsearch index, where each
 * duty document has a home hub, an end time and a dutyDuration in milliseconds. A duty counts when
 * its homeHub is the hub and its dutyEndTime lies in the window. It meets the target when
 * dutyDuration is from 0 to 43200000 ms, which is 12 hours. getValueForHub turns these counts into
 * a percentage, and getJsonDataForPseQuery lists the same duties with their times converted to
 * hours, while both bar chart variants and the per-user score return null.
 */
package com.dortavik.prime.tracking.pilot.common.service.scorecard.impl;

import com.dortavik.prime.tracking.pilot.common.constants.ChronosConstants;
import com.dortavik.prime.tracking.pilot.common.constants.scorecard.MetricsConstants;
import com.dortavik.prime.tracking.pilot.common.constants.scorecard.PitstopClassificationConstants;
import com.dortavik.prime.tracking.pilot.common.constants.scorecard.WeightageCalculationTextConstants;
import com.dortavik.prime.tracking.pilot.common.constants.scorecard.WeightageConstants;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.ChartDto;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.PilotReturnTimeReport;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.ReportWrapperDto;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.UserSessionDto;
import com.dortavik.prime.tracking.pilot.common.enums.scorecard.PitstopType;
import com.dortavik.prime.tracking.pilot.common.service.scorecard.PilotHomeReturnTimeService;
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
public class PilotHomeReturnTimeServiceImpl implements PilotHomeReturnTimeService {

    private static final Logger log = LoggerFactory.getLogger(PilotHomeReturnTimeServiceImpl.class);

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

        // 12 hours in milliseconds. Duties longer than this, or with a negative duration, miss the
        // DutyCompletedBeforeLimit filter.
        Long dutyCompletionTimeLimit = 43200000l;

        SearchRequest searchRequest = new SearchRequest("scorecard_duty");
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.size(0);

        // There is no nested step here: Filtered counts whole duty documents, and
        // DutyCompletedBeforeLimit counts those within the limit, with inclusive bounds. Size 0
        // returns only these counts.
        searchSourceBuilder.aggregation(AggregationBuilders
                .filter("Filtered",
                        QueryBuilders.boolQuery().must(QueryBuilders.rangeQuery("dutyEndTime").gte(startTime).lte(endTime))
                                .must(QueryBuilders.termQuery("homeHub", hubCode)))
                .subAggregation(AggregationBuilders
                        .filter("DutyCompletedBeforeLimit",
                                QueryBuilders.rangeQuery("dutyDuration").gte(0).lte(dutyCompletionTimeLimit))));
        searchRequest.source(searchSourceBuilder);

        try {
            SearchResponse response = elasticsearchClient.search(searchRequest);
            Filter filtered = response.getAggregations().get("Filtered");
            Long dutyCompletedCount = filtered.getDocCount();
            Filter dutyCompletedBeforeLimit = filtered.getAggregations().get("DutyCompletedBeforeLimit");
            Long dutyCompletedBeforeLimitNum = dutyCompletedBeforeLimit.getDocCount();
            // When no duty ended in the window, the hub scores 100 and shows "--".
            if (dutyCompletedCount == 0l) {
                return new Pair<>((100.0), "--");
            }
            // Floating point percentage. For example, 9 of 12 duties gives 75.0, displayed as
            // "75%".
            Double value = dutyCompletedBeforeLimitNum * 100.0 / dutyCompletedCount;

            return new Pair<>(value, getScoreDisplay(value));

        } catch (ArithmeticException e) {
            return new Pair<>((0.0), getScoreDisplay(0d));
        } catch (Exception e) {
            log.error("Error while retrieving auto allocation adherance for hub: {}, between {} and {}", hubCode, startTime, endTime, e);
        }

        // This line is reached after a logged search failure: the hub then scores 0 and shows "--".
        return new Pair<>((0.0), "--");
    }

    @Override
    public ChartDto getBarChartData( Long userId, Long startTime, Long endTime,
                                     String hubCode, List<UserSessionDto> userSessionDtoList ) {
        return null;
    }

    @Override
    public ChartDto getBarChartData( String hubCode, Long startTime, Long endTime ) {
        return null;
    }

    @Override
    public String getScoreDisplay( Double... value ) {
       // Null input displays as null here, not as "100%". Only the first argument is read, and it
       // is rounded half up to a whole percent.
       if(value == null || value[0] == null)
           return null;
        return Math.round(value[0]) + "%";
    }

    @Override
    public String getDisplayName() {
        return "% pilots returning home in 12 hours";
    }

    @Override
    public Double getWeightageValue( String hubCode ) {
        // Hubs mapped to MPS get the MPS weight. All others, including hubs missing from the map,
        // get the TPS weight.
        if(PitstopClassificationConstants.PITSTOP_TYPE_MAP.get(hubCode) != null
                && PitstopClassificationConstants.PITSTOP_TYPE_MAP.get(hubCode).equals(PitstopType.MPS)) {
            return WeightageConstants.PILOT_RETURN_TIME_MPS;
        }
        return WeightageConstants.PILOT_RETURN_TIME_TPS;
    }

    @Override
    public String getWeightageText() {
        return WeightageCalculationTextConstants.PILOT_RETURN_TIME;
    }

    @Override
    public List<Double> getPerformanceCategories() {
        return MetricsConstants.PILOT_RETURN_TIME;
    }

    @Override
    public List<String> formatPerformanceCategories( List<Double> categories ) {
        // Rounds each category bound to a whole percent, keeping list order. For example, 66.7
        // becomes "67%".
        return categories.stream().map(x -> Math.round(x) + "%").collect(Collectors.toList());
    }

    @Override
    public List<String> getExceptions() {
        return null;
    }

    @Override
    public List<Object> getJsonDataForPseQuery( int size, Long startTime, Long endTime, String hubCode, Long userId,
                                                List<UserSessionDto> userSessionDtoList ) {

        // Top-level duty fields fetched from source. Each hit becomes one report row.
        String headers[] = {"empCode", "pilotName", "homeHub", "dutyId", "homeHub", "awayPSTime", "cwhDetentionTime",
            "dutyDuration", "dutyStartTime", "dutyEndTime"};
        List<Object> output = new ArrayList<>();

        SearchRequest searchRequest = new SearchRequest("scorecard_duty");

        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.size(size);

        // Uses the same window and hub filter as the score in getValueForHub but without the
        // duration limit, so the rows also include duties over 12 hours. Size caps the number of
        // rows.
        searchSourceBuilder.query(QueryBuilders.boolQuery().must(QueryBuilders.rangeQuery("dutyEndTime").gte(startTime).lte(endTime))
                .must(QueryBuilders.termQuery("homeHub", hubCode))).fetchSource(headers, new String[]{});
        searchRequest.source(searchSourceBuilder);

        try {
            SearchResponse response = elasticsearchClient.search(searchRequest);
            SearchHit[] searchHits = response.getHits().getHits();
            for (SearchHit searchHit : searchHits) {
                PilotReturnTimeReport report = new PilotReturnTimeReport();
                report.setDutyId(utilityService.castObjectToLong(searchHit.getSourceAsMap().get("dutyId")));
                report.setPilotEmpCode((String) searchHit.getSourceAsMap().get("empCode"));
                report.setPilotName((String) searchHit.getSourceAsMap().get("pilotName"));
                report.setPilotHomePS((String) searchHit.getSourceAsMap().get("homeHub"));

                // Joda-Time's DateTime converts the raw source value, and a null value is taken as
                // the current instant. The text is printed in the ChronosConstants.IST zone, with
                // the "+05:30" offset and the "T" separator removed.
                String dutyStartTime = new DateTime(searchHit.getSourceAsMap().get("dutyStartTime")).withZone(ChronosConstants.IST).toString()
                        .replace("+05:30", "")
                        .replace("T", " ");
                report.setDutyStartTime(dutyStartTime);

                String dutyEndTime = new DateTime(searchHit.getSourceAsMap().get("dutyEndTime")).withZone(ChronosConstants.IST).toString()
                        .replace("+05:30", "")
                        .replace("T", " ");
                report.setDutyEndTime(dutyEndTime);

                // Durations are stored in milliseconds and shown in hours truncated to two
                // decimals: 45000000 ms scales and floors to 1250, giving 12.5 hours. A missing
                // field is shown as 0 rather than left blank, and awayPSTime and cwhDetentionTime
                // below follow the same rule.
                if(searchHit.getSourceAsMap().get("dutyDuration") != null) {
                    report.setDutyDuration(Math.floor(utilityService.castObjectToLong(searchHit.getSourceAsMap().get("dutyDuration")) * 100.0 / 3600000.0) / 100.0);
                }
                else {
                    report.setDutyDuration(0d);
                }

                if(searchHit.getSourceAsMap().get("awayPSTime") != null) {
                    report.setAwayPSTime(Math.floor(utilityService.castObjectToLong(searchHit.getSourceAsMap().get("awayPSTime")) * 100.0 / 3600000.0) / 100.0);
                }
                else {
                    report.setAwayPSTime(0d);
                }

                if(searchHit.getSourceAsMap().get("cwhDetentionTime") != null) {
                    report.setCwhDetentionTime(Math.floor(utilityService.castObjectToLong(searchHit.getSourceAsMap().get("cwhDetentionTime")) * 100.0 / 3600000.0) / 100.0);
                }
                else {
                    report.setCwhDetentionTime(0d);
                }
                output.add(report);
            }

        } catch (Exception e) {
            log.error("Error while retrieving query for home return time data", e);
            return null;
        }
        // The rows are wrapped with PilotReturnTimeReport's header list and returned as a
        // one-element list. Any failure above returns null instead.
        ReportWrapperDto reportWrapperDto = ReportWrapperDto.builder()
                .reportData(output)
                .headerList(PilotReturnTimeReport.getHeaderDto())
                .build();

        return Arrays.asList(reportWrapperDto);
    }

}
