/*
 * Wraps calls to an external tracking API for a pilot's or vehicle's latest GPS fix, the distance
 * covered between two times, and whether two GPS sources moved together. It then uses the latest
 * fix to decide whether a pilot or vehicle is within a radius of a pitstop hub. Each remote call
 * builds its URL from a configured template and logs how long it took. On an exception it logs the
 * error and returns a fallback (0.0, null or "CANNOT_BE_DETERMINED") instead of throwing. The
 * pitstop checks chain a location lookup, a 30-minute freshness test, then isLocationNearPitstop,
 * which reads the hub's coordinates through HubService.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.pilot.common.algorithm.HaversineDistance;
import com.dortavik.prime.tracking.pilot.common.dto.ProcessedSensorData;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.pilot.common.service.ChronosService;
import com.dortavik.prime.tracking.pilot.common.service.HubService;
import com.dortavik.prime.tracking.pilot.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.util.MathUtil;

import java.util.HashMap;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class ChronosServiceImpl implements ChronosService {

	private static final Logger log = LoggerFactory.getLogger(ChronosServiceImpl.class);

	@Value("${gps.datapoints.url}")
	public String GPS_DATAPOINTS_URL;

	@Value("${reefer.params.change}")
	public String REEFER_PARAMS_CHANGE;

	@Value("${current.reefer.data}")
	public String CURRENT_REEFER_DATA;

	@Value("${reefer.command.history}")
	public String REEFER_COMMAND_HISTORY;

	@Value("${chronos.odometer.url}")
	public String CHRONOS_ODOMETER_URL;

	@Value("${chronos.distance.covered.after.url}")
	public String CHRONOS_DISTANCE_COVERED_AFTER_URL;

	@Autowired
	RestTemplate restTemplate;

	@Autowired
	HubService hubService;

	@Autowired
	PrimePropertyService primePropertyService;

	@Qualifier("restTemplate_with_10s_connection_read_timeout")
	@Autowired
	private RestTemplate restTemplate10sTimeout;

	@Value("${distance.covered.both.url}")
	private String distanceCoveredUrl;

	/**
	 * Format template with three placeholders: the two source ids and a fixed 5.
	 */
	@Value("${match.sources.url}")
	private String matchSourcesUrl;

	@Value("${match.sources.during.url}")
	private String matchSourcesDuringUrl;

	/**
	 * Base URL for latest-location lookups; callers append "&sourceIdList=...", so it must already
	 * carry a query string.
	 */
	@Value("${current.data.url}")
	private String currentDataUrl;

	@Override
	public Double getDistanceCoveredData(String sourceId, Long pilotId, DateTime startDate, DateTime endDate) {
		// distance covered chronos api
		Double distanceCovered = 0.0;
		// A reversed range returns 0.0 without a remote call; equal start and end still go to the
		// API.
		if (startDate.isAfter(endDate)) {
			return distanceCovered;
		}
		long apiTestStartTime = System.currentTimeMillis();
		try {
			Long startTime = startDate.getMillis();
			Long endTime = endDate.getMillis();
			// Placeholder order in the configured URL: source id, pilot source id with the
			// "DORTAVIK_PILOT:" prefix, then start and end as epoch millis.
			String replaceUrl = String.format(distanceCoveredUrl, sourceId,
					"DORTAVIK_PILOT:" + pilotId, startTime, endTime);
			log.info("Replaced url {} ", replaceUrl);
			// A null body leaves distanceCovered null, and that null is returned; a non-null value
			// is passed through MathUtil's round-off.
			distanceCovered = restTemplate.getForObject(replaceUrl, double.class);
			if (null != distanceCovered) {
				distanceCovered = MathUtil.getTwoDecimalRoundOffValue(distanceCovered);
			}
		} catch (Exception ex) {
			// Failures are logged, not rethrown, so an unreachable API shows up to callers as 0.0.
			log.error("[Distance calculation Exception] {}", ex);
		}
		long apiTestEndTime = System.currentTimeMillis();
		long executeTime = apiTestEndTime - apiTestStartTime;
		log.info("[DUTY POINTS DISTANCE] executeTime : " + executeTime + "ms");
		return distanceCovered;
	}

	@Override
	public String matchGpsSources(String sourceId, String sourceId2) {
		// match gps sources
		String status = "CANNOT_BE_DETERMINED";
		long apiTestStartTime = System.currentTimeMillis();
		try {
			String replaceUrl = String.format(matchSourcesUrl, sourceId, sourceId2, 5);
			log.info("Replaced url {} ", replaceUrl);
			// A null body replaces the default, so the result can be null; only an exception keeps
			// "CANNOT_BE_DETERMINED".
			status = restTemplate.getForObject(replaceUrl, String.class);
		} catch (Exception ex) {
			log.error("[Exception] {}", ex);
		}
		long apiTestEndTime = System.currentTimeMillis();
		long executeTime = apiTestEndTime - apiTestStartTime;
		log.info("[GPS MATCH STATUS] executeTime : " + executeTime + "ms");
		return status;
	}

	@Override
	public boolean isPilotAtPitstop(Long pilotId, Long nodeId, NodeType nodeType, Double radiusOfObservationInKm) {
		// check if pilot is near pitstop
		ProcessedSensorData pilotLocation = getPilotLocationDetails(pilotId);
		Long timeElapsed = null;
		if (pilotLocation != null) {
			// Age of the fix in milliseconds, from its GPS timestamp to now.
			timeElapsed = (DateTime.now()).getMillis() - pilotLocation.getGpsTimestamp().getMillis();
			log.info("isPilotAtPitstop pilotId {}, timeElapsed {}", pilotId, timeElapsed.toString());
		} else {
			log.info("isPilotAtPitstop pilotId {}, pilot location is null", pilotId);
		}
		// The null check must come first: timeElapsed is only set when a location exists, and
		// unboxing it otherwise would throw. 1800000 ms is 30 minutes, so a fix from 29 minutes
		// ago is checked against the hub and one from 31 minutes ago returns false.
		if (null != pilotLocation && timeElapsed < 1800000) {
			return isLocationNearPitstop(pilotLocation.getLatitude(), pilotLocation.getLongitude(), nodeId, nodeType,
					radiusOfObservationInKm);
		}
		return false;
	}

	@Override
	public boolean isVehicleNearPitstop(String vehicleNumber, Long nodeId, NodeType nodeType) {
		ProcessedSensorData vehicleLocation = getVehicleLocationDetails(vehicleNumber);

		// Geofence radius in km, falling back to 20.0 when the property has no value.
		Double autoCheckInGeoFenceRadius = primePropertyService
				.getValueOrDefault(PrimePropertyName.AUTO_CHECK_IN_GEO_FENCE_RADIUS, 20.0d, Double.class);

		// Same 30-minute freshness window as isPilotAtPitstop, computed inline.
		if ((null != vehicleLocation
				&& ((DateTime.now()).getMillis() - vehicleLocation.getGpsTimestamp().getMillis()) < 1800000)) {
			return isLocationNearPitstop(vehicleLocation.getLatitude(), vehicleLocation.getLongitude(), nodeId, nodeType,
					autoCheckInGeoFenceRadius);
		}
		return false;

	}

	@Override
	public ProcessedSensorData getVehicleLocationDetails(String vehicleNumber) {
		String url = currentDataUrl + "&sourceIdList=" + vehicleNumber;
		log.info("Vehicle location url {} ", url);
		return getLocationDetails(url);
	}

	@Override
	public boolean isLocationNearPitstop(Double latitude, Double longitude, Long nodeId, NodeType nodeType,
			double radiusInKm) {
		// Only PITSTOP nodes are checked; any other node type, including null, gives false.
		if (nodeType != NodeType.PITSTOP) {
			return false;
		}

		Hub hub = hubService.findByHubId(nodeId);
		// An unknown hub id also gives false.
		if (null == hub) {
			return false;
		}
		double distance = HaversineDistance.distanceInKilometers(latitude, longitude, hub.getLatitude(),
				hub.getLongitude());
		log.info("isLocationNearPitstop distanceInKms {}, Pilot location: {} {}, Pitstop: {} {}", distance, latitude,
				longitude, hub.getLatitude(), hub.getLongitude());
		// Strict comparison: with a 20 km radius, 19.99 km is near but exactly 20 km is not.
		if (distance < radiusInKm) {
			return true;
		}
		return false;
	}

	@Override
	public ProcessedSensorData getPilotLocationDetails(Long pilotId) {
		// Pilots are addressed as "DORTAVIK_PILOT:" plus the id, the same prefix the distance
		// query uses.
		String url = currentDataUrl + "&sourceIdList=DORTAVIK_PILOT:" + pilotId;
		log.info("Pilot location url {} ", url);
		return getLocationDetails(url);
	}

	private ProcessedSensorData getLocationDetails(String url) {

		long apiTestStartTime = System.currentTimeMillis();
		try {
			// The empty map supplies no URI variables; the URL is already complete.
			ProcessedSensorData[] body = restTemplate10sTimeout.getForObject(url, ProcessedSensorData[].class,
					new HashMap<String, String>());
			long apiTestEndTime = System.currentTimeMillis();
			long executeTime = apiTestEndTime - apiTestStartTime;
			log.info("[CURRENT LOCATION] executeTime : " + executeTime + "ms");
			// Only the first element is used; a null or empty array gives null, as does any
			// exception, so callers treat null as no fix.
			if (null != body && body.length > 0) {
				return body[0];
			}
			return null;
		} catch (Exception ex) {
			log.error("[Exception] {}", ex);
			return null;
		}
	}

	@Override
	public String matchGpsSources(String sourceId, String sourceId2, DateTime startTime, DateTime endTime) {
		// match gps sources
		String status = "CANNOT_BE_DETERMINED";
		long apiTestStartTime = System.currentTimeMillis();
		try {
			// Placeholders in order: both source ids, match radius (property, default 0.5), start
			// and end epoch millis, match threshold (property, default 30); both properties are
			// read on every call.
			String replaceUrl = String.format(matchSourcesDuringUrl, sourceId, sourceId2,
					primePropertyService.getDoubleValue(PrimePropertyName.DEFAULT_PILOT_VEHICLE_MATCH_RADIUS, 0.5),
					startTime.getMillis(), endTime.getMillis(), primePropertyService
							.getInteger(PrimePropertyName.DEFAULT_PILOT_VEHICLE_MATCH_THRESHOLD, 30));
			log.info("Replaced url {} ", replaceUrl);
			status = restTemplate.getForObject(replaceUrl, String.class);
		} catch (Exception ex) {
			log.error("[Exception] {}", ex);
		}
		long apiTestEndTime = System.currentTimeMillis();
		long executeTime = apiTestEndTime - apiTestStartTime;
		log.info("[GPS MATCH DURING STATUS] executeTime : " + executeTime + "ms");
		return status;
	}

}
