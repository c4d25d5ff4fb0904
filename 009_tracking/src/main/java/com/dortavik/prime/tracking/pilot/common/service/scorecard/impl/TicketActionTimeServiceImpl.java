/*
 * Computes a "ticket action time" scorecard metric from the Elasticsearch index scorecard_journey,
 * where each journey document holds nested vntDtoList entries. Each method builds its own search:
 * a nested aggregation selects entries by hub or PSE and by ticket generation time, then filter
 * sub-aggregations count entries whose action duration is within or beyond a 30-minute limit. The
 * score methods turn these counts into a percentage through getTicketActionData, and the chart
 * methods return the raw counts in three buckets. The report method fetches whole journey
 * documents and filters their nested entries in Java into row objects. Failures are logged and
 * turned into a 0 score or a null result.
 */
package com.dortavik.prime.tracking.pilot.common.service.scorecard.impl;

import com.dortavik.prime.tracking.pilot.common.constants.ChronosConstants;
import com.dortavik.prime.tracking.pilot.common.constants.scorecard.ChartCategorizationConstants;
import com.dortavik.prime.tracking.pilot.common.constants.scorecard.MetricsConstants;
import com.dortavik.prime.tracking.pilot.common.constants.scorecard.WeightageCalculationTextConstants;
import com.dortavik.prime.tracking.pilot.common.constants.scorecard.WeightageConstants;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.ChartDto;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.ReportWrapperDto;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.TicketActionTimeReport;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.UserSessionDto;
import com.dortavik.prime.tracking.pilot.common.service.scorecard.PseScorecardUtilityService;
import com.dortavik.prime.tracking.pilot.common.service.scorecard.TicketActionTimeService;
import com.dortavik.prime.tracking.pilot.common.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.http.Header;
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
 * Spring service whose only state is the two injected beans, so one instance can serve concurrent
 * calls.
 */
@Service
public class TicketActionTimeServiceImpl implements TicketActionTimeService {

    private static final Logger log = LoggerFactory.getLogger(TicketActionTimeServiceImpl.class);

    /**
     * Client for every search here; each public query method sends exactly one search request.
     */
    @Autowired
    RestHighLevelClient elasticsearchClient;

    /**
     * Used only in the report method, to turn values read from the document source into Long.
     */
    @Autowired
    PseScorecardUtilityService utilityService;

    /**
     * Reads the counts of a response built by getValueForPse or getValueForHub and returns the
     * percentage with its display text. For example, 40 entries in "Filtered" of which 30 are in
     * "ActedBefore" gives 75.0 and "75%".
     */
    private Pair<Double, String> getTicketActionData(SearchRequest searchRequest) throws IOException {
        SearchResponse response = elasticsearchClient.search(searchRequest, new Header[0]);

        // The aggregation names must match those given when the request was built; a mismatch
        // makes get return null, and the resulting exception reaches the callers' generic catch.
        Nested nested = response.getAggregations().get("vntDtoList");
        Filter filtered = nested.getAggregations().get("Filtered");
        Long totalTickets = filtered.getDocCount();
        Filter actedBeforeLimit = filtered.getAggregations().get("ActedBefore");
        Long ticketsActedBeforeLimit = actedBeforeLimit.getDocCount();

        // An empty window scores a full 100 with "--" as its display text, so a PSE or hub with no
        // tickets is not penalised and no division by zero happens.
        if (totalTickets == 0) {
            return new Pair<>(100d, "--");
        }

        // Multiplying by 100.d first makes the division floating-point, e.g. 7 of 9 gives 77.77…
        // and displays as "78%".
        Double value = ticketsActedBeforeLimit * 100.d / totalTickets;
        return new Pair<>(value, getScoreDisplay(value));
    }

    @Override
    public Pair<Double, String> getValueForPse(Long userId, Long startTime, Long endTime, String hubCode, List<UserSessionDto> sessionDtoList) {
        // 30 × 60 × 1000 = 1,800,000 ms, the inclusive upper bound of the ActedBefore filter.
        final Long ticketActionLimit = 30L * 60L * 1000L;

        // With size(0) no hits come back, only the aggregation counts.
        SearchRequest searchRequest = new SearchRequest("scorecard_journey");
        // The nested aggregation counts vntDtoList entries, not journey documents. The window is
        // inclusive at both ends. Entries whose duration is zero or missing still count in the
        // total but never in ActedBefore, so they lower the score.
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder()
                .size(0)
                .aggregation(
                        AggregationBuilders.nested("vntDtoList", "vntDtoList")
                                .subAggregation(AggregationBuilders.filter("Filtered",
                                        QueryBuilders.boolQuery()
                                                .must(QueryBuilders.termQuery("vntDtoList.responsiblePSE", userId))
                                                .must(QueryBuilders.termQuery("vntDtoList.hubCode", hubCode))
                                                .must(QueryBuilders.rangeQuery("vntDtoList.psWaitingTicketGenerationTime").gte(startTime).lte(endTime)))
                                        .subAggregation(AggregationBuilders.filter("ActedBefore",
                                                QueryBuilders.rangeQuery("vntDtoList.psWaitingTicketActionDuration").gt(0).lte(ticketActionLimit))
                                        )
                                )
                );
        searchRequest.source(searchSourceBuilder);

        // A failed search or a missing aggregation gives a score of 0 and "0%", unlike the
        // empty-window case, which gives 100.
        try {
            return getTicketActionData(searchRequest);
        } catch (ArithmeticException e) {
            return new Pair<>(0d, this.getScoreDisplay(0d));
        } catch (Exception e) {
            log.error("Error while retrieving ticket action data for user: {}, between {} and {}", userId, startTime, endTime);
            return new Pair<>(0d, this.getScoreDisplay(0d));
        }
    }

    @Override
    public Pair<Double, String> getValueForHub(String hubCode, Long startTime, Long endTime, Long userId, List<UserSessionDto> userSessionDtoList) {
        // Same limit and scoring as the PSE variant, but the filter has no PSE term, so every
        // entry at the hub in the window counts.
        final Long ticketActionLimit = 30L * 60L * 1000L;

        SearchRequest searchRequest = new SearchRequest("scorecard_journey");
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder()
                .size(0)
                .aggregation(
                        AggregationBuilders.nested("vntDtoList", "vntDtoList")
                                .subAggregation(AggregationBuilders.filter("Filtered",
                                        QueryBuilders.boolQuery()
                                                .must(QueryBuilders.termQuery("vntDtoList.hubCode", hubCode))
                                                .must(QueryBuilders.rangeQuery("vntDtoList.psWaitingTicketGenerationTime").gte(startTime).lte(endTime)))
                                        .subAggregation(AggregationBuilders.filter("ActedBefore",
                                                QueryBuilders.rangeQuery("vntDtoList.psWaitingTicketActionDuration").gt(0).lte(ticketActionLimit))
                                        )
                                )
                );
        searchRequest.source(searchSourceBuilder);

        try {
            return getTicketActionData(searchRequest);
        } catch (ArithmeticException e) {
            return new Pair<>(0d, this.getScoreDisplay(0d));
        } catch (Exception e) {
            log.error("Error while retrieving ticket action data for hub: {}, between {} and {}", hubCode, startTime, endTime);
            return new Pair<>(0d, this.getScoreDisplay(0d));
        }
    }

    /**
     * Returns three counts in a fixed order: acted within the limit, acted after it, and the rest.
     * This variant filters on PSE and time only; hubCode is not part of the query.
     */
    @Override
    public ChartDto getBarChartData(Long userId, Long startTime, Long endTime, String hubCode, List<UserSessionDto> userSessionDtoList) {
        List<Long> data = new ArrayList<>();
        final Long ticketActionLimit = 30L * 60L * 1000L;
        SearchRequest searchRequest = new SearchRequest("scorecard_journey");
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder()
                .size(0)
                .aggregation(
                        AggregationBuilders.nested("vntDtoList", "vntDtoList")
                                .subAggregation(AggregationBuilders.filter("Filtered",
                                        QueryBuilders.boolQuery()
                                                .must(QueryBuilders.termQuery("vntDtoList.responsiblePSE", userId))
                                                .must(QueryBuilders.rangeQuery("vntDtoList.psWaitingTicketGenerationTime").gte(startTime).lte(endTime)))
                                        .subAggregation(AggregationBuilders.filter("ActedBefore",
                                                QueryBuilders.rangeQuery("vntDtoList.psWaitingTicketActionDuration").gt(0).lte(ticketActionLimit))
                                        )
                                        .subAggregation(AggregationBuilders.filter("ActedAfter",
                                                QueryBuilders.rangeQuery("vntDtoList.psWaitingTicketActionDuration").gt(ticketActionLimit))
                                        )
                                )
                );
        // Besides the within-limit bucket, ActedAfter counts durations strictly above the limit.
        // Because one bucket is at most the limit and the other above it, no entry is counted
        // twice.
        searchRequest.source(searchSourceBuilder);

        try {
            SearchResponse response = elasticsearchClient.search(searchRequest, new Header[0]);

            Nested nested = response.getAggregations().get("vntDtoList");
            Filter filtered = nested.getAggregations().get("Filtered");
            Long totalTickets = filtered.getDocCount();
            Filter actedBeforeLimit = filtered.getAggregations().get("ActedBefore");
            Filter actedAfterLimit = filtered.getAggregations().get("ActedAfter");

            Long ticketsActedBeforeLimit = actedBeforeLimit.getDocCount();
            Long ticketsActedAfterLimit = actedAfterLimit.getDocCount();

            data.add(ticketsActedBeforeLimit);
            data.add(ticketsActedAfterLimit);
            // The remainder holds entries that neither filter counts, those with a zero, negative
            // or missing duration. For example, a total of 50 with 30 before and 12 after gives
            // [30, 12, 8].
            data.add(totalTickets - (ticketsActedAfterLimit + ticketsActedBeforeLimit));
        } catch (Exception e) {
            // Any failure yields null rather than a chart with partial data.
            log.error("Error while retrieving ticket action data for user: {}, between {} and {}", userId, startTime, endTime);
            return null;
        }

        // The data list is passed by position alongside TAT_LABELS, so reordering the three adds
        // would need the labels reordered too.
        return new ChartDto(ChartCategorizationConstants.TAT_LABELS, data, "No. of tickets", "No. of tickets closed in time");
    }

    @Override
    public ChartDto getBarChartData(String hubCode, Long startTime, Long endTime) {
        List<Long> data = new ArrayList<>();
        final Long ticketActionLimit = 30L * 60L * 1000L;
        SearchRequest searchRequest = new SearchRequest("scorecard_journey");
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder()
                .size(0)
                .aggregation(
                        AggregationBuilders.nested("vntDtoList", "vntDtoList")
                                .subAggregation(AggregationBuilders.filter("Filtered",
                                        QueryBuilders.boolQuery()
                                                .must(QueryBuilders.termQuery("vntDtoList.hubCode", hubCode))
                                                .must(QueryBuilders.rangeQuery("vntDtoList.psWaitingTicketGenerationTime").gte(startTime).lte(endTime)))
                                        .subAggregation(AggregationBuilders.filter("ActedBefore",
                                                QueryBuilders.rangeQuery("vntDtoList.psWaitingTicketActionDuration").gt(0).lte(ticketActionLimit))
                                        )
                                        .subAggregation(AggregationBuilders.filter("ActedAfter",
                                                QueryBuilders.rangeQuery("vntDtoList.psWaitingTicketActionDuration").gt(ticketActionLimit))
                                        )
                                )
                );
        searchRequest.source(searchSourceBuilder);

        try {
            SearchResponse response = elasticsearchClient.search(searchRequest, new Header[0]);

            Nested nested = response.getAggregations().get("vntDtoList");
            Filter filtered = nested.getAggregations().get("Filtered");
            Long totalTickets = filtered.getDocCount();
            Filter actedBeforeLimit = filtered.getAggregations().get("ActedBefore");
            Filter actedAfterLimit = filtered.getAggregations().get("ActedAfter");

            Long ticketsActedBeforeLimit = actedBeforeLimit.getDocCount();
            Long ticketsActedAfterLimit = actedAfterLimit.getDocCount();

            data.add(ticketsActedBeforeLimit);
            data.add(ticketsActedAfterLimit);
            data.add(totalTickets - (ticketsActedAfterLimit + ticketsActedBeforeLimit));
        } catch (Exception e) {
            // As in the PSE variant, a failure gives null instead of a chart.
            log.error("Error while retrieving ticket action data for hub: {}, between {} and {}", hubCode, startTime, endTime);
            return null;
        }

        return new ChartDto(ChartCategorizationConstants.TAT_LABELS, data, "No. of tickets", "No. of tickets closed in time");
    }

    /**
     * Only the first vararg is used. It is rounded half-up by Math.round, so 77.5 becomes "78%". A
     * null array or a null first element gives null, while an empty array throws
     * ArrayIndexOutOfBoundsException.
     */
    @Override
    public String getScoreDisplay(Double... value) {
        if (value == null || value[0] == null)
            return null;
        return Math.round(value[0]) + "%";
    }

    @Override
    public String getDisplayName() {
        // The label's 30 minutes matches the ticketActionLimit each query method builds.
        return "Ticket Action Time < 30 mins";
    }

    @Override
    public Double getWeightageValue(String hubCode) {
        return WeightageConstants.TICKET_ACTION_TIME;
    }

    @Override
    public String getWeightageText() {
        return WeightageCalculationTextConstants.TICKET_ACTION_TIME;
    }

    @Override
    public List<Double> getPerformanceCategories() {
        return MetricsConstants.TICKET_ACTION_TIME;
    }

    @Override
    public List<String> formatPerformanceCategories(List<Double> categories) {
        // Formats thresholds the same way as getScoreDisplay, e.g. 92.4 becomes "92%".
        return categories.stream().map(x -> Math.round(x) + "%").collect(Collectors.toList());
    }

    @Override
    public List<String> getExceptions() {
        return null;
    }

    /**
     * Builds report rows, one per matching vntDtoList entry. The nested query only guarantees that
     * some entry of a journey matches, and the source returns all of that journey's entries, so
     * each entry is checked again in Java.
     */
    @Override
    public List<Object> getJsonDataForPseQuery(int size, Long startTime, Long endTime,
                                               String hubCode, Long userId,
                                               List<UserSessionDto> userSessionDtoList) {
        // Source filtering limits each hit to these nested and top-level fields, which are all the
        // loop reads.
        String[] headers = new String[]{"vntDtoList.vntId", "vntDtoList.hubCode",
                "vntDtoList.psWaitingTicketGenerationTime", "vntDtoList.psWaitingTicketFirstActionTime",
                "vntDtoList.psWaitingReason", "vntDtoList.psWaitingTicketActionDuration",
                "vntDtoList.psWaitingFirstActionBy", "vntDtoList.responsiblePSE",
                "journeyId", "tripCode", "vehicleNumber"};
        List<Object> output = new ArrayList<>();
        SearchRequest searchRequest = new SearchRequest("scorecard_journey");
        // Hits are journeys, so size caps the number of journeys, not report rows; one journey can
        // yield several rows or none after the Java filter.
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder()
                .size(size)
                .query(QueryBuilders.nestedQuery(
                        "vntDtoList",
                        QueryBuilders.boolQuery()
                                .must(QueryBuilders.termQuery("vntDtoList.hubCode", hubCode))
                                .must(QueryBuilders.rangeQuery("vntDtoList.psWaitingTicketGenerationTime").gte(startTime).lte(endTime)),
                        ScoreMode.Total
                ))
                .fetchSource(headers, new String[]{});
        searchRequest.source(searchSourceBuilder);

        try {
            SearchResponse response = elasticsearchClient.search(searchRequest, new Header[0]);
            SearchHit[] searchHits = response.getHits().getHits();

            for (SearchHit searchHit : searchHits) {
                // The unchecked cast relies on the source map giving the nested field as a list of
                // maps.
                List<Object> objects = (List<Object>) searchHit.getSourceAsMap().get("vntDtoList");
                Long journeyId = utilityService.castObjectToLong(searchHit.getSourceAsMap().get("journeyId"));
                String vehicleNumber = (String) searchHit.getSourceAsMap().get("vehicleNumber");
                String tripCode = (String) searchHit.getSourceAsMap().get("tripCode");

                for (Object object : objects) {
                    // Raw HashMap access; each value is cast or converted to the type its setter
                    // needs.
                    HashMap map = (HashMap) object;
                    String hub = (String) map.get("hubCode");
                    Long generationTime = (Long) map.get("psWaitingTicketGenerationTime");
                    Long firstAction = (Long) map.get("psWaitingTicketFirstActionTime");
                    Long firstActionTime = null;

                    if (map.get("psWaitingTicketActionDuration") != null) {
                        firstActionTime = utilityService.castObjectToLong(map.get("psWaitingTicketActionDuration"));
                    }

                    // When responsiblePSE is absent the entry can still pass the check below, but
                    // only when userId is 0.
                    Long responsiblePSE = null;
                    if (map.get("responsiblePSE") != null) {
                        responsiblePSE = utilityService.castObjectToLong(map.get("responsiblePSE"));
                    }

                    // A userId of 0 selects tickets of every PSE at the hub
                    if (hub.equals(hubCode) && generationTime != null && generationTime >= startTime && generationTime <= endTime &&
                            (userId == 0 || (responsiblePSE != null && responsiblePSE.equals(userId)))) {
                        // Reaching here means this entry itself matched the hub, the inclusive
                        // window and, unless userId is 0, the PSE.
                        Long vntId = utilityService.castObjectToLong(map.get("vntId"));
                        TicketActionTimeReport ticketActionTimeReport = new TicketActionTimeReport();
                        ticketActionTimeReport.setJourneyId(journeyId);
                        // Joda's ISO output in the IST zone loses its literal "+05:30" suffix and
                        // the 'T' separator, giving "yyyy-MM-dd HH:mm:ss.SSS".
                        String formattedGenerationTime = new DateTime(generationTime).withZone(ChronosConstants.IST).toString().replace("+05:30", "").replace("T", " ");
                        ticketActionTimeReport.setTicketGenerationTime(formattedGenerationTime);
                        // The parameter equals the entry's hubCode here, because the condition
                        // above checked it.
                        ticketActionTimeReport.setHubCode(hubCode);
                        ticketActionTimeReport.setVntId(vntId);
                        ticketActionTimeReport.setTripCode(tripCode);
                        ticketActionTimeReport.setVehicleNumber(vehicleNumber);
                        // Each row of this report has the fixed type PS-WAITING.
                        ticketActionTimeReport.setTicketType("PS-WAITING");
                        ticketActionTimeReport.setFirstActionBy((String) map.get("psWaitingFirstActionBy"));

                        if (firstActionTime != null) {
                            // Milliseconds become minutes rounded to two decimals: 125,000 ms →
                            // 125000 × 100 / 60000 = 208.33 → 208 → 2.08.
                            ticketActionTimeReport.setActionDuration(Math.round(firstActionTime * 100.d / 60000L) / 100.d);
                            // The first action time is formatted only when a duration and a first
                            // action time are present; the two fields are read independently from the entry.
                            if (firstAction != null) {
                                String formattedFirstAction = new DateTime(firstAction).withZone(ChronosConstants.IST).toString().replace("+05:30", "").replace("T", " ");
                                ticketActionTimeReport.setFirstActionTime(formattedFirstAction);
                            }
                        }
                        // The reason is set only when present; otherwise the row keeps whatever
                        // default TicketActionTimeReport gives it.
                        if (map.get("psWaitingReason") != null) {
                            ticketActionTimeReport.setReason((String) map.get("psWaitingReason"));
                        }
                        output.add(ticketActionTimeReport);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a ClassCastException from the casts above, discards every row
            // already built and returns null.
            log.error("Error while retrieving query for placement data", e);
            return null;
        }

        // Rows and their column headers are wrapped in a single ReportWrapperDto, returned as a
        // one-element list.
        ReportWrapperDto reportWrapperDto = ReportWrapperDto.builder()
                .reportData(output)
                .headerList(TicketActionTimeReport.getHeaderDto())
                .build();

        return Arrays.asList(reportWrapperDto);
    }
}
