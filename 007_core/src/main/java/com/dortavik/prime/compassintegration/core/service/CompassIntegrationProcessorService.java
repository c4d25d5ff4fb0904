/*
 * Contract for fetching CompassRequest records by a pair of DateTime bounds, by a list of Long
 * ids, or from a given list of requests in the delete case.
 */
package com.dortavik.prime.compassintegration.core.service;

import com.dortavik.prime.compassintegration.core.model.mongo.CompassRequest;

import java.util.List;

import org.joda.time.DateTime;

public interface CompassIntegrationProcessorService {

    List<CompassRequest> getCompassData(DateTime lastProcessedDate,
                                        DateTime startTime);

    List<CompassRequest> getCompassDataOnDelete(List<CompassRequest> compassRequests);

    List<CompassRequest> getCompassData(List<Long> ids);
}
