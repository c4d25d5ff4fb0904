/*
 * Measures hub pilot utilization as weighted trip distance per distinct pilot, scaled to a 30-day
 * month, from duty documents in the Elasticsearch index "scorecard_duty". Trips are held in the
 * nested field "trips". The hub score and the trip report both select duties by homeHub and keep
 * only trips whose tripEndTime lies within [startTime, endTime]. The score does this inside a
 * nested aggregation, while the report uses a nested query and then re-checks each trip in Java.
 * Weightage depends on the hub's pitstop type, and scores are formatted by getScoreDisplay. The
 * per-user methods and bar charts return null.
 */
package com.dortavik.prime.tracking.pilot.common.service.scorecard.impl;

import com.dortavik.prime.tracking.pilot.common.constants.ChronosConstants;
import com.dortavik.prime.tracking.pilot.common.constants.scorecard.MetricsConstants;
import com.dortavik.prime.tracking.pilot.common.constants.scorecard.PitstopClassificationConstants;
import com.dortavik.prime.tracking.pilot.common.constants.scorecard.WeightageCalculationTextConstants;
import com.dortavik.prime.tracking.pilot.common.constants.scorecard.WeightageConstants;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.ChartDto;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.PilotUtilizationReport;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.ReportWrapperDto;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.UserSessionDto;
import com.dortavik.prime.tracking.pilot.common.enums.scorecard.PitstopType;
import com.dortavik.prime.tracking.pilot.common.service.scorecard.PilotUtilizationService;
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
import org.elasticsearch.search.aggregations.metrics.cardinality.Cardinality;
import org.elasticsearch.search.aggregations.metrics.sum.Sum;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PilotUtilizationServiceImpl implements PilotUtilizationService {

    private static final Logger log = LoggerFactory.getLogger(PilotUtilizationServiceImpl.class);

    /**
     * Shared by both queries; each call builds its own request.
     */
    @Autowired
    RestHighLevelClient elasticsearchClient;

    /**
     * Used to convert the dutyId and tripId source values to Long.
     */
    @Autowired
    PseScorecardUtilityService utilityService;

    @Override
    public Pair<Double, String> getValueForPse(Long userId, Long startTime, Long endTime, String hubCode,
                                               List<UserSessionDto> sessionDtoList) {
        // No per-user score is computed; callers receive null.
        return null;
    }

    @Override
    public Pair<Double, String> getValueForHub(String hubCode, Long startTime, Long endTime, Long userId,
                                               List<UserSessionDto> userSessionDtoList) {
        SearchRequest searchRequest = new SearchRequest("scorecard_duty");
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        // Aggregation path: "Filtered" keeps duties of the hub, "Trips" steps into the nested
        // trips, and "TripEndTime" keeps trips ending in the window. Under that filter, "Pilots"
        // counts distinct trips.pilotId and "distanceCoveredInTrip" sums trips.weightedDistance.
        // That sum therefore holds weighted distance despite its name.
        searchSourceBuilder.size(0).aggregation(AggregationBuilders.filter("Filtered",
                QueryBuilders.termQuery("homeHub", hubCode))
                .subAggregation(AggregationBuilders.nested("Trips", "trips").subAggregation(
                        AggregationBuilders.filter("TripEndTime",
                                QueryBuilders.rangeQuery("trips.tripEndTime")
                                        .gte(startTime).lte(endTime))
                                .subAggregation(AggregationBuilders
                                        .cardinality("Pilots").field("trips.pilotId"))
                                .subAggregation(AggregationBuilders.sum("distanceCoveredInTrip")
                                        .field("trips.weightedDistance")))));
        searchRequest.source(searchSourceBuilder);

        try {
            SearchResponse response = elasticsearchClient.search(searchRequest);
            Filter filtered = response.getAggregations().get("Filtered");
            Nested trips = filtered.getAggregations().get("Trips");
            Filter tripEndTime = trips.getAggregations().get("TripEndTime");
            Sum distanceCovered = tripEndTime.getAggregations().get("distanceCoveredInTrip");
            Cardinality pilots = tripEndTime.getAggregations().get("Pilots");
            // With no pilot in the window, the score is 0 and the display is "--". Elasticsearch
            // cardinality is an approximate distinct count.
            if (pilots.getValue() == 0) {
                return new Pair<>(0D, "--");
            }
            // The window length is in milliseconds, and dividing it into one day's milliseconds
            // times 30 scales the per-pilot total to a month. For example, 3000 weighted distance,
            // 2 pilots and a 15-day window give 3000 * 86,400,000 * 30 / (2 * 1,296,000,000) =
            // 3000, displayed as "3000 kms/pilot/month".
            Double value = ((distanceCovered.value() * (60 * 60 * 24 * 1000)) * 30) /
                    (pilots.getValue() * (endTime - startTime));
            return new Pair<>(value, getScoreDisplay(value));
        } catch (ArithmeticException e) {
            return new Pair<>(0D, getScoreDisplay(0D));
        } catch (Exception e) {
            // The exception is passed as the last argument, so SLF4J logs its stack trace after
            // filling the three placeholders.
            log.error("Error while retrieving pilot utilization for hub: {}, between {} and {}",
                    hubCode, startTime, endTime, e);
        }
        // Reached only when the catch logged an error: that case scores 0 and displays "--".
        return new Pair<>(0D, "--");
    }

    @Override
    public ChartDto getBarChartData(Long userId, Long startTime, Long endTime, String hubCode,
                                    List<UserSessionDto> userSessionDtoList) {
        // Not built for a single user; callers receive null.
        return null;
    }

    @Override
    public ChartDto getBarChartData(String hubCode, Long startTime, Long endTime) {
        // No hub bar chart exists for this metric; callers receive null.
        return null;
    }

    @Override
    public String getScoreDisplay(Double... value) {
        // Only the first argument is read. A null value still yields a string, "0
        // kms/pilot/month", unlike the satisfaction metric, which returns null.
        if (value == null || value[0] == null) {
            return "0 kms/pilot/month";
        } else {
            return Math.round(value[0]) + " kms/pilot/month";
        }
    }

    @Override
    public String getDisplayName() {
        return "Pilot Utilization";
    }

    @Override
    public Double getWeightageValue(String hubCode) {
        // A hub mapped to PitstopType.MPS gets the MPS weight. A hub missing from the map, or
        // mapped to any other type, falls through to the TPS weight.
        if (PitstopClassificationConstants.PITSTOP_TYPE_MAP.get(hubCode) != null &&
                PitstopClassificationConstants.PITSTOP_TYPE_MAP.get(hubCode).equals(PitstopType.MPS)) {
            return WeightageConstants.PILOT_UTILIZATION_MPS;
        }
        return WeightageConstants.PILOT_UTILIZATION_TPS;
    }

    @Override
    public String getWeightageText() {
        return WeightageCalculationTextConstants.PILOT_UTILIZATION;
    }

    @Override
    public List<Double> getPerformanceCategories() {
        return MetricsConstants.PILOT_UTILIZATION;
    }

    @Override
    public List<String> formatPerformanceCategories(List<Double> categories) {
        // Requires at least four categories, or remove(3) throws. The fourth label is dropped and
        // "Max" is appended at the end. For example, [10, 20, 30, 40] becomes "10kms", "20kms",
        // "30kms", "Max".
        List<String> formatted = categories.stream().map(x -> Math.round(x) + "kms").collect(Collectors.toList());
        formatted.remove(3);
        formatted.add("Max");
        return formatted;
    }

    @Override
    public List<String> getExceptions() {
        return null;
    }

    @Override
    public List<Object> getJsonDataForPseQuery(int size, Long startTime, Long endTime, String hubCode,
                                               Long userId, List<UserSessionDto> userSessionDtoList) {

        // The nested paths limit each trip in _source to these subfields, and the top-level names
        // keep the duty fields.
        String[] headers = {"trips.tripId", "trips.distanceCoveredInTrip", "trips.sectionalDistance",
                "trips.vehicleNumber", "trips.fromNode", "trips.toNode", "trips.tripType",
                "trips.tripStartTime", "trips.tripEndTime", "trips.weightedDistance", "homeHub", "dutyId",
                "empCode", "pilotName"};

        List<Object> output = new ArrayList<>();
        SearchRequest searchRequest = new SearchRequest("scorecard_duty");
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        // The nested query only decides which duties match; each matching duty's source still
        // lists all of its trips. ScoreMode.Total affects scoring alone.
        searchSourceBuilder.size(size)
                .query(QueryBuilders.boolQuery().must(QueryBuilders.termQuery("homeHub", hubCode))
                        .must(QueryBuilders.nestedQuery("trips",
                                QueryBuilders.rangeQuery("trips.tripEndTime")
                                        .gte(startTime).lte(endTime), ScoreMode.Total)))
                .fetchSource(headers, new String[]{});

        searchRequest.source(searchSourceBuilder);
        try {
            SearchResponse response = elasticsearchClient.search(searchRequest);
            SearchHit[] searchHits = response.getHits().getHits();
            for (SearchHit searchHit : searchHits) {
                // The raw trips list from the source, cast without checks; each element is read as
                // a map below.
                List<Object> objects = (List<Object>) searchHit.getSourceAsMap().get("trips");
                String pilot = (String) searchHit.getSourceAsMap().get("empCode");
                String pilotName = (String) searchHit.getSourceAsMap().get("pilotName");
                String homeHub = (String) searchHit.getSourceAsMap().get("homeHub");
                Long dutyId = utilityService.castObjectToLong(searchHit.getSourceAsMap().get("dutyId"));
                // A duty whose source has no trips list still yields one row, carrying only the
                // duty and pilot fields.
                if (objects == null) {
                    PilotUtilizationReport report = new PilotUtilizationReport();
                    report.setPilotEmpCode(pilot);
                    report.setPilotName(pilotName);
                    report.setPilotHomeHub(homeHub);
                    report.setDutyId(dutyId);
                    output.add(report);
                } else {
                    for (Object object : objects) {
                        PilotUtilizationReport report = new PilotUtilizationReport();
                        HashMap map = (HashMap) object;
                        // This re-check is needed because the source holds every trip of a matched
                        // duty, including those outside the window. A trip with no tripEndTime is
                        // skipped.
                        if (map.get("tripEndTime") != null && (Long) map.get(
                                "tripEndTime") <= endTime && (Long) map.get("tripEndTime") >= startTime) {
                            Long tripId = utilityService.castObjectToLong(map.get("tripId"));
                            report.setTripId(tripId);
                            report.setPilotEmpCode(pilot);
                            report.setPilotName(pilotName);
                            report.setPilotHomeHub(homeHub);
                            report.setDutyId(dutyId);
                            report.setVehicleNumber((String) map.get("vehicleNumber"));
                            report.setFromNode((String) map.get("fromNode"));
                            report.setToNode((String) map.get("toNode"));
                            if (map.get("tripStartTime") != null) {
                                String tripStartTime = new DateTime(map.get("tripStartTime")).withZone(ChronosConstants.IST)
                                        .toString().replace("+05:30", "").replace("T", " ");
                                report.setTripStartTime(tripStartTime);
                            }
                            if (map.get("tripEndTime") != null) {
                                String tripEndTime = new DateTime(map.get("tripEndTime")).withZone(ChronosConstants.IST)
                                        .toString().replace("+05:30", "").replace("T", " ");
                                report.setTripEndTime(tripEndTime);
                            }
                            String tripType = (String) map.get("tripType");
                            // Missing distances default to 0, so the trip-type comparisons below
                            // never compare against null.
                            if (map.get("distanceCoveredInTrip") != null) {
                                report.setDistanceCoveredInTrip((Double) map.get("distanceCoveredInTrip"));
                            } else {
                                report.setDistanceCoveredInTrip(0D);
                            }
                            if (map.get("sectionalDistance") != null) {
                                // Only sectionalDistance is divided by 1000: a stored 2500 becomes
                                // 2.5, while the other two distances are kept as stored.
                                report.setSectionalDistance((Double) map.get("sectionalDistance") / 1000);
                            } else {
                                report.setSectionalDistance(0D);
                            }
                            if (map.get("weightedDistance") != null) {
                                report.setWeightedDistance((Double) map.get("weightedDistance"));
                            } else {
                                report.setWeightedDistance(0D);
                            }
                            // Trip type comes from comparing weighted and covered distance with
                            // exact Double equality. Equal and non-zero gives "PRIMARY", while
                            // both zero keeps the stored tripType.
                            if (report.getDistanceCoveredInTrip().equals(report.getWeightedDistance())) {
                                if (report.getWeightedDistance().equals(0D)) {
                                    report.setTripType(tripType);
                                } else {
                                    report.setTripType("PRIMARY");
                                }
                            } else if (report.getWeightedDistance().equals(report.getDistanceCoveredInTrip() / 2)) {
                                report.setTripType("DOUBLE_DRIVER");
                            } else if (report.getWeightedDistance().equals(0D)) {
                                report.setTripType("DRY_RUN");
                            } else {
                                report.setTripType(tripType);
                            }
                            output.add(report);
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("Error while retrieving query for auto allocation ", e);
            return null;
        }
        // All rows go into a single wrapper with the report's header list. Any failure while
        // reading hits returns null instead.
        ReportWrapperDto reportWrapperDto = ReportWrapperDto.builder()
                .reportData(output).headerList(PilotUtilizationReport.getHeaderDto()).build();
        return Arrays.asList(reportWrapperDto);
    }
}
