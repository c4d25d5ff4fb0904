/*
 * Computes a hub's POD approval score from the "scorecard_journey" Elasticsearch index, along with
 * the counts for a bar chart and a per-POD report. getValueForHub counts PODs under the hub's
 * detentions whose upload time falls in the window and the approved share of them. It turns that
 * share into a percentage formatted by getScoreDisplay. getBarChartData for a hub counts all,
 * pending and approved PODs of detentions that reached the warehouse in the window.
 * getJsonDataForPseQuery flattens matching journeys into PodReport rows, while the weightage and
 * category methods return constants and the user-level variants return null.
 */
package com.dortavik.prime.tracking.pilot.common.service.scorecard.impl;

import com.dortavik.prime.tracking.pilot.common.constants.ChronosConstants;
import com.dortavik.prime.tracking.pilot.common.constants.scorecard.MetricsConstants;
import com.dortavik.prime.tracking.pilot.common.constants.scorecard.PitstopClassificationConstants;
import com.dortavik.prime.tracking.pilot.common.constants.scorecard.WeightageCalculationTextConstants;
import com.dortavik.prime.tracking.pilot.common.constants.scorecard.WeightageConstants;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.ChartDto;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.PodReport;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.ReportWrapperDto;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.UserSessionDto;
import com.dortavik.prime.tracking.pilot.common.enums.scorecard.PitstopType;
import com.dortavik.prime.tracking.pilot.common.service.scorecard.PodApprovalService;
import com.dortavik.prime.tracking.pilot.common.service.scorecard.PseScorecardUtilityService;
import com.dortavik.prime.tracking.pilot.common.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class PodApprovalServiceImpl implements PodApprovalService
{
	/**
	 * Shared by the three query methods; each builds its own SearchRequest against the same index.
	 */
	@Autowired
	RestHighLevelClient elasticsearchClient;

	/**
	 * Used here only to turn numeric source values into Long when building report rows.
	 */
	@Autowired
	PseScorecardUtilityService utilityService;

	@Override
	public Pair<Double, String> getValueForPse( Long userId, Long startTime, Long endTime, String hubCode, List<UserSessionDto> sessionDtoList )
	{
		return null;
	}

	@Override
	public Pair<Double, String> getValueForHub( String hubCode, Long startTime, Long endTime, Long userId, List<UserSessionDto> userSessionDtoList )
	{
		// The aggregation tree goes: nested detentions, then a filter on the pilot's home hub,
		// then nested PODs, then PODs whose uploadedTime exists and lies in [startTime, endTime]
		// inclusive, then APPROVED PODs. Because approvedPod sits inside uploadedPod, the approved
		// count is a subset of the uploaded count, so the ratio stays within 0–100. size(0)
		// returns no hits, only counts.
		SearchRequest searchRequest = new SearchRequest("scorecard_journey");
		SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
		searchSourceBuilder.size(0).aggregation(
				AggregationBuilders.nested("detentionDto", "detentionDto")
						.subAggregation(AggregationBuilders.filter("Filtered", QueryBuilders.termQuery("detentionDto.drivingPilotHomeHub", hubCode))
								.subAggregation(AggregationBuilders.nested("podDtoList", "detentionDto.podDtoList")
										.subAggregation(AggregationBuilders.filter("uploadedPod", QueryBuilders.boolQuery()
												.must(QueryBuilders.existsQuery("detentionDto.podDtoList.uploadedTime"))
												.must(QueryBuilders.rangeQuery("detentionDto.podDtoList.uploadedTime").gte(startTime).lte(endTime)))
												.subAggregation(AggregationBuilders.filter("approvedPod",
														QueryBuilders.termQuery("detentionDto.podDtoList.podStatus", "APPROVED")))))));
		searchRequest.source(searchSourceBuilder);
		try
		{
			SearchResponse response = elasticsearchClient.search(searchRequest);
			// Each get uses the name given to its builder above; a name mismatch yields null, and
			// the resulting exception lands in the generic catch below.
			Nested nested = response.getAggregations().get("detentionDto");
			Filter filtered = nested.getAggregations().get("Filtered");
			Nested podDtoList = filtered.getAggregations().get("podDtoList");
			Filter uploadedPods = podDtoList.getAggregations().get("uploadedPod");
			Filter approvedPods = uploadedPods.getAggregations().get("approvedPod");
			Long podCount = uploadedPods.getDocCount();
			Long approvedCount = approvedPods.getDocCount();
			// With no uploaded PODs the ratio has no meaning, so 0.0 is returned with "--" rather
			// than a percentage.
			if (podCount == 0)
			{
				return new Pair<>(0.0, "--");
			}
			// The cast to double comes before the division so fractions survive: 2 approved of 3
			// uploaded gives 200.0 / 3 = 66.67, shown as "67%"; long arithmetic would have given
			// 66.
			final Double value = (double) approvedCount * 100 / podCount;
			return new Pair<>(value, getScoreDisplay(value));
		}
		catch (ArithmeticException arithmeticException)
		{

			return new Pair<>(0.0, getScoreDisplay(Double.valueOf(0.0)));
		}
		catch (Exception e)
		{
			// A failed search yields a 0.0 value shown as "--", so it is not mistaken for a real
			// 0% score.
			log.error("Error while retrieving pod Data for hub: {}, between {} and {}", hubCode, startTime, endTime, e);
			return new Pair<>(0.0, "--");
		}
	}

	@Override
	public ChartDto getBarChartData( Long userId, Long startTime, Long endTime, String hubCode, List<UserSessionDto> userSessionDtoList )
	{
		return null;
	}

	@Override
	public ChartDto getBarChartData( String hubCode, Long startTime, Long endTime )
	{
		// Values are added in the same order as labels: uploaded first, then approved.
		List<Long> data = new ArrayList<>();
		List<String> labels = Arrays.asList("Uploaded", "Approved");
		Long podCount;
		Long approvedCount;
		Long uploadedCount;

		SearchRequest searchRequest = new SearchRequest("scorecard_journey");
		SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
		// Unlike getValueForHub, detentions are filtered here by cwhReachTime and hub, with no
		// upload-time filter. The pending and approved filters are siblings under the nested POD
		// level, so both count against the same POD set.
		searchSourceBuilder.size(0).aggregation(
				AggregationBuilders.nested("detentionDto", "detentionDto").subAggregation(
						AggregationBuilders.filter("Filtered", QueryBuilders.boolQuery()
								.must(QueryBuilders.rangeQuery("detentionDto.cwhReachTime").gte(startTime).lte(endTime))
								.must(QueryBuilders.termQuery("detentionDto.drivingPilotHomeHub", hubCode))).subAggregation(
								AggregationBuilders.nested("podDtoList", "detentionDto.podDtoList").subAggregation(
										AggregationBuilders.filter("pendingPod", QueryBuilders.termQuery("detentionDto.podDtoList.podStatus", "PENDING")))
										.subAggregation(
												AggregationBuilders.filter("approvedPod", QueryBuilders.termQuery("detentionDto.podDtoList.podStatus", "APPROVED"))))));
		searchRequest.source(searchSourceBuilder);
		try
		{
			SearchResponse response = elasticsearchClient.search(searchRequest);
			Nested nested = response.getAggregations().get("detentionDto");
			Filter filtered = nested.getAggregations().get("Filtered");
			Nested podDtoList = filtered.getAggregations().get("podDtoList");
			Filter approvedPods = podDtoList.getAggregations().get("approvedPod");
			Filter pendingPods = podDtoList.getAggregations().get("pendingPod");
			podCount = podDtoList.getDocCount();
			approvedCount = approvedPods.getDocCount();
			// Every POD that is not PENDING counts as uploaded, approved ones included. Example:
			// 50 PODs with 12 pending and 30 approved give data [38, 30].
			uploadedCount = podCount - pendingPods.getDocCount();
			data.add(uploadedCount);
			data.add(approvedCount);
		}
		catch (Exception e)
		{
			// A failed search returns a null chart instead of partial counts, so callers must
			// handle null.
			log.error("Error while retrieving pod Data for hub: {}, between {} and {}", hubCode, startTime, endTime);
			return null;
		}
		return new ChartDto(labels, data, "Percentage", "% of POD (with status)");
	}

	@Override
	public String getScoreDisplay( Double... value )
	{
		// Only the first argument is used; a null array or a null first value gives null.
		// Math.round rounds half up, so 66.5 becomes "67%".
		if (value != null && value[0] != null)
		{
			return String.valueOf(Math.round(value[0])) + "%";
		}
		return null;
	}

	@Override
	public String getDisplayName()
	{
		return "PODs(approved) by pilots";
	}

	@Override
	public Double getWeightageValue( String hubCode )
	{
		// An MPS hub gets the MPS weight; a hub of any other type, or one missing from the map,
		// gets the TPS weight.
		if (PitstopClassificationConstants.PITSTOP_TYPE_MAP.get(hubCode) != null && PitstopClassificationConstants.PITSTOP_TYPE_MAP.get(hubCode).equals(
				PitstopType.MPS))
		{
			return WeightageConstants.POD_APPROVAL_MPS;
		}

		return WeightageConstants.POD_APPROVAL_TPS;
	}

	@Override
	public String getWeightageText()
	{
		return WeightageCalculationTextConstants.POD_APPROVAL;
	}

	@Override
	public List<Double> getPerformanceCategories()
	{
		return MetricsConstants.POD_APPROVAL;
	}

	@Override
	public List<String> formatPerformanceCategories( List<Double> categories )
	{
		// Each category limit is rounded to a whole number, e.g. 79.6 becomes "80%", in the same
		// style as getScoreDisplay.
		return categories.stream().map(x -> Math.round(x) + "%").collect(Collectors.toList());
	}

	@Override
	public List<String> getExceptions()
	{
		return null;
	}

	@Override
	public List<Object> getJsonDataForPseQuery( int size, Long startTime, Long endTime, String hubCode, Long userId,
			List<UserSessionDto> userSessionDtoList )
	{
		// Limits the returned source to the fields the loop below reads, so the rest of each
		// journey document is not fetched.
		String[] includeFields = new String[]
				{ "detentionDto.drivingPilotHomeHub", "detentionDto.podDtoList.podTrackingId", "detentionDto.podDtoList.podDocumentId",
						"detentionDto.podDtoList.podStatus", "detentionDto.podDtoList.podApprovedByName", "detentionDto.podDtoList.podApprovedByEmpCode",
						"detentionDto.podDtoList.podApprovedTime", "detentionDto.podDtoList.uploadedByName", "detentionDto.podDtoList.uploadedByEmpCode",
						"detentionDto.podDtoList.uploadedTime", "journeyId", "clientCode", "tripCode" };
		List<Object> output = new ArrayList<>();
		SearchRequest searchRequest = new SearchRequest("scorecard_journey");
		SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
		// Matches journeys with a detention for the hub that reached the warehouse in the window
		// and holds at least one POD with podTrackingId >= 0. size caps the number of journeys
		// returned, not the number of PODs.
		searchSourceBuilder.size(size)
				.query(QueryBuilders
						.nestedQuery("detentionDto", QueryBuilders.boolQuery().must(QueryBuilders.termQuery("detentionDto.drivingPilotHomeHub", hubCode))
								.must(QueryBuilders.rangeQuery("detentionDto.cwhReachTime").gte(startTime).lte(endTime))
								.must(QueryBuilders.nestedQuery("detentionDto.podDtoList", QueryBuilders.rangeQuery("detentionDto.podDtoList.podTrackingId").gte(0),
										ScoreMode.Total)), ScoreMode.Total)).fetchSource(includeFields, new String[0]);
		searchRequest.source(searchSourceBuilder);
		try
		{
			SearchResponse response = elasticsearchClient.search(searchRequest);
			SearchHit[] searchHits = response.getHits().getHits();
			for (SearchHit searchHit : searchHits)
			{
				Object sourceAsObject = searchHit.getSourceAsMap().get("detentionDto");
				// The code reads detentionDto as a single map per journey; a source of any other
				// shape fails the cast and ends in the catch, which returns null for the whole
				// report.
				HashMap map = (HashMap)sourceAsObject;
				Long journeyId = utilityService.castObjectToLong(searchHit.getSourceAsMap().get("journeyId"));
				String clientCode = (String)searchHit.getSourceAsMap().get("clientCode");
				String tripCode = (String)searchHit.getSourceAsMap().get("tripCode");

				String hub = (String)map.get("drivingPilotHomeHub");
				// The home hub is checked again on the returned source, so journeys whose
				// detention belongs to another hub add no rows.
				if (hub.equals(hubCode))
				{
					List<Object> podList = (List<Object>)map.get("podDtoList");
					String drivingPilotHomeHub = (String)map.get("drivingPilotHomeHub");
					if (podList != null)
					{
						for (Object object : podList)
						{
							HashMap podMap = (HashMap)object;
							PodReport report = new PodReport();
							report.setJourneyId(journeyId);
							report.setClientCode(clientCode);
							report.setTripCode(tripCode);
							Long podTrackingId = utilityService.castObjectToLong(podMap.get("podTrackingId"));
							report.setTrackingId(podTrackingId);
							Long podDocumentId = utilityService.castObjectToLong(podMap.get("podDocumentId"));
							report.setDocumentId(podDocumentId);
							String podStatus = (String)podMap.get("podStatus");
							report.setPodStatus(podStatus);
							report.setPodApprovedByEmpCode((String)podMap.get("podApprovedByEmpCode"));
							report.setPodApprovedByName((String)podMap.get("podApprovedByName"));
							// Timestamps are rendered in ChronosConstants.IST as ISO text, and the
							// offset and "T" are stripped, so yyyy-MM-ddTHH:mm:ss.SSS+05:30
							// becomes yyyy-MM-dd HH:mm:ss.SSS.
							if (podMap.get("podApprovedTime") != null)
							{
								String approvedTime = new DateTime(podMap.get("podApprovedTime")).withZone(ChronosConstants.IST).toString().replace("+05:30", "")
										.replace("T", " ");
								report.setPodApprovedTime(approvedTime);
							}
							report.setUploadedByEmpCode((String)podMap.get("uploadedByEmpCode"));
							report.setUploadedByName((String)podMap.get("uploadedByName"));
							// A POD with no uploadedTime is never range-checked and is always
							// added. A POD uploaded outside [startTime, endTime] is dropped even
							// though its fields were already filled in.
							if (podMap.get("uploadedTime") != null)
							{
								Long uploadedDate = (Long)podMap.get("uploadedTime");
								String uploadedTime = new DateTime(uploadedDate).withZone(ChronosConstants.IST).toString().replace("+05:30", "").replace("T", " ");
								report.setUploadedTime(uploadedTime);
								// skip PODs uploaded outside the requested time range
								if (uploadedDate > endTime || uploadedDate < startTime)
								{
									continue;
								}

							}
							// The uploader's home hub is taken to be the detention's driving-pilot
							// home hub, read once per journey.
							report.setUploadedByHomeHub(drivingPilotHomeHub);
							output.add(report);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any failure while parsing the hits discards rows already built and returns null.
			log.error("Error while retrieving query for placement data", e);
			return null;
		}
		// The report is a one-element list whose wrapper pairs the rows with the column headers
		// from PodReport.
		ReportWrapperDto reportWrapperDto = ReportWrapperDto.builder().reportData(output).headerList(PodReport.getHeaderDto()).build();
		return (Arrays.asList(reportWrapperDto));
	}
}
