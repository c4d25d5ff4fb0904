/*
 * Declares the contract for pilot trip data: reading trips by id, duty, pilot and time window,
 * building summary and detail DTOs for the pilot app, and keeping trips in step with pilot
 * activities as those are created, updated, completed or deleted. Time windows are Joda DateTime
 * pairs. Several lookups take batches of ids and return lists or maps for bulk use. Text helpers
 * reduce a list of trips to a single String for display in the pilot app.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.DutyExpenseJourneyReport;
import com.dortavik.prime.tracking.pilot.common.dto.TripContextPilotVntRequestDTO;
import com.dortavik.prime.tracking.pilot.common.dto.TripContextPilotVntResponseDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppTripDetailsDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppTripDetailsV2DTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppTripHistoryWrapperDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppTripSummaryDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppTripSummaryV2DTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppTripSummaryV3DTO;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidAccessTokenException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotTrip;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.BonusTransactionFilter;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.joda.time.DateTime;

public interface PilotTripService {
    /**
     * Returns one page of a pilot's trip history, chosen by pageNumber and narrowed by a free-form
     * filter string; every caller must handle or rethrow the checked InvalidAccessTokenException.
     */
    PilotAppTripHistoryWrapperDTO getPilotTripHistory(Long pilotId, Integer pageNumber, String filter)
            throws InvalidAccessTokenException;

    /**
     * Takes no pilot argument, so the caller does not choose which pilot is counted; it declares
     * the same token exception as the history call.
     */
    PilotAppTripSummaryDTO getPilotTripHistoryCounts() throws InvalidAccessTokenException;

    /**
     * Month and year pick the period, and page with pageSize split the result, unlike the unpaged
     * getPilotTripsSummary that takes the same month and year.
     */
    PilotAppTripSummaryV3DTO getPilotTripsSummaryV3(
            Long pilotId, Integer month, Integer year, Integer page, Integer pageSize);

    /**
     * Takes the requesting User along with the trip id and returns the V2 details DTO, whereas the
     * next two methods return the older details DTO from an id or from an already loaded
     * PilotTrip.
     */
    PilotAppTripDetailsV2DTO getPilotTripDetails(User user, Long tripId);

    PilotAppTripDetailsDTO getPilotTripDTOFromTripId(Long tripId);

    PilotAppTripDetailsDTO getPilotTripDTOFromTrip(PilotTrip pilotTrip);

    List<PilotTrip> findTripsForPilotInDates(Long pilotId, DateTime startDate, DateTime endDate);

    List<PilotTrip> findTripsCompletedInBetween(DateTime startDate, DateTime endDate);

    List<PilotTrip> findTripsCompletedInBetweenForPilots(List<Long> pilotIds,
            DateTime startDate,
            DateTime endDate);

    /**
     * A missing trip comes back as an empty Optional, which callers must check before use.
     */
    Optional<PilotTrip> getById(Long pilotTripId);

    List<PilotTrip> getByIdIn(List<Long> pilotTripIds);

    void updatePilotTripForActivities(List<Long> activityIds);

    void updateCompletedActivities();

    PilotTrip createPilotTripForActivityId(Long activityId);

    /**
     * isDeleted is a boxed Boolean, so null is a possible value and an implementation has to
     * decide how to treat it.
     */
    void updatePilotTripOnActivityDeleteOrUpdate(Long tripId, PilotActivity newActivity,
            Boolean isDeleted);

    void deletePilotTrip(Long tripId);

    List<PilotTrip> getByDutyIdIn(List<Long> dutyIdList);

    List<PilotAppTripSummaryV2DTO> getPilotTripsSummary(Long pilotId, Integer month, Integer year);

    /**
     * Returns the trips in the window grouped under Long keys; the single-pilot variant below
     * returns one list for one pilot id.
     */
    Map<Long, List<PilotTrip>> tripsTakenByPilotsOnThatDateWithMileageNotNull(
            DateTime startDate, DateTime endDate
    );

    List<PilotTrip> tripsTakenBySinglePilotDuringThatDateRangeWithMileageNotNull(
            Long pilotId, DateTime startDate, DateTime endDate
    );

    Map<Long, List<PilotTrip>> tripsTakenByPilotsOnThatDateWithTatRatingNotNull(
            DateTime startDate, DateTime endDate
    );

    List<PilotTrip> tripsTakenBySinglePilotDuringThatDateRangeWithTatRatingNotNull(
            Long pilotId, DateTime startDate, DateTime endDate
    );

    List<PilotAppTripSummaryV2DTO> findAndGetPilotTripHistory(List<PilotTrip> pilotTrips);

    List<PilotTrip> filterTrips(BonusTransactionFilter transactionFilter);

    /**
     * tripsCount bounds how many earlier trips on the same vehicle are requested for the given
     * trip.
     */
    List<PilotTrip> getPreviousTripsOnSameVehicleForPilotTrip(PilotTrip pilotTrip, Integer tripsCount);

    /**
     * This helper and the next two each reduce a list of trips to one String for the pilot app.
     */
    String getTripSequenceFromPilotTrips(List<PilotTrip> pilotTrips);

    String getMinimisedSectionForPilotApp(List<PilotTrip> pilotTrips);

    String getSectionForPilotApp(List<PilotTrip> pilotTrips);

    List<DutyExpenseJourneyReport> getTripContextFromDuty(Long dutyId);

    List<TripContextPilotVntResponseDTO> getTripContextFromPilotAndStartVnts(List<TripContextPilotVntRequestDTO> tripContextPilotVntRequestDTO);
}
