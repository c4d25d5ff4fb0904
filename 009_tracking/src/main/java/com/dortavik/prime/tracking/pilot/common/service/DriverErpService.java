/*
 * Declares pilot record queries and updates: inactivation and date-of-joining lookups over time
 * windows, profile, bank and payslip details, onboarding-type history, pay rate at a timestamp,
 * audits by driver property, referrals, vendor lists and a duty-event notification. Most methods
 * that take a list of pilot ids return a map keyed by Long, so many pilots are served in one call.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.dto.PilotBankDetailsDto;
import com.dortavik.prime.tracking.pilot.common.dto.PilotInfoDto;
import com.dortavik.prime.tracking.pilot.common.dto.PilotOnBoardingInfoDto;
import com.dortavik.prime.tracking.pilot.common.dto.PilotProfileDetailsDTO;
import com.dortavik.prime.tracking.pilot.common.dto.ProfilePhotoUploadDTO;
import com.dortavik.prime.tracking.pilot.common.dto.VendorDetailsDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.pilotReferral.PilotReferralDTO;
import com.dortavik.prime.tracking.pilot.common.dto.external.DriverAuditDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot_perf.PilotProfileDetails;
import com.dortavik.prime.tracking.pilot.common.dto.report.FnfPilotDto;
import com.dortavik.prime.tracking.pilot.common.dto.report.PilotDojDto;
import com.dortavik.prime.tracking.pilot.common.dto.report.PilotInactiveDto;
import com.dortavik.prime.tracking.pilot.common.dto.report.PilotPayslipDetailsDto;
import com.dortavik.prime.tracking.pilot.common.enums.erp.OnBoardingType;
import com.dortavik.prime.tracking.pilot.common.enums.external.DriverProperty;
import com.dortavik.prime.tracking.pilot.common.restclient.PrimeResponse;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.NonNull;

import org.joda.time.DateTime;
import org.springframework.util.MultiValueMap;

public interface DriverErpService {

  /**
   * Covers a time window for all pilots; the overload near the end takes the same window plus a
   * list of pilot ids.
   */
  List<PilotInactiveDto> getPilotsInactivatedBetween(DateTime startTime, DateTime endTime);

  Map<Long, PilotDojDto> getDateOfJoining(List<Long> pilotIds);

  Map<Long, PilotDojDto> getDateOfJoiningForPilotIdsAndRejoinPilotsBetween(
      List<Long> pilotIds, DateTime startTime, DateTime endTime);

  /**
   * Takes the date as a String rather than a DateTime and returns a boxed Boolean.
   */
  Boolean setDateOfJoining(String date, Long driverId);

  PilotProfileDetails getPilotProfileDetailsForDashboard(String cityHubCode);

  PilotProfileDetailsDTO getPilotProfileEntityById(Long pilotId);

  /**
   * The headers arrive as a Spring MultiValueMap, which can hold several values under one header
   * name.
   */
  String uploadPilotProfilePhoto(ProfilePhotoUploadDTO photoUploadDTO, MultiValueMap<String, String> headers);

  Map<Long, PilotBankDetailsDto> getPilotBankDetails(List<Long> pilotIds);

  Map<Long, PilotPayslipDetailsDto> getDriverDetailsForPayslip(List<Long> pilotIds);

  /**
   * Bounded by a start and end id rather than by a time window.
   */
  List<FnfPilotDto> getFnfPilotsBetween(Long startId, Long endId);

  Map<Long, String> getPilotProfileEntityByIdIn(List<Long> pilotIdList);

  /**
   * Returns Optional, so callers handle missing pilot info as an empty result.
   */
  Optional<PilotInfoDto> getPilotInfo(Long pilotId);

  List<Long> getPilots(@NonNull OnBoardingType onBoardingType, String referenceId);

  List<Long> getPilots(
      @NonNull List<OnBoardingType> onBoardingTypeList, String referenceId);

  /**
   * isTemp has three overloads: a check at call time, a check at a given DateTime, and a batch
   * form that returns a Boolean per Long key.
   */
  boolean isTemp(Long pilotId);

  boolean isTemp(Long pilotId, DateTime dateTime);

  Map<Long, Boolean> isTemp(List<Long> pilotIds);

  Map<Long, List<PilotOnBoardingInfoDto>> getPilotOnBoardingTypeHistory(List<Long> pilotIds,
      DateTime startTime, DateTime endTime, boolean fetchLatestBeforeStartTime);

  OnBoardingType getOnBoardingType(Long pilotId, DateTime timeStamp);

  /**
   * The boxed Float return type allows null, so callers should check before unboxing.
   */
  Float getPayRateByPilotIdAndTimestamp(Long pilotId, DateTime timestamp);

  /**
   * Returns audit lists keyed by Long for one DriverProperty within the start and end window.
   */
  Map<Long, List<DriverAuditDto>> getAudit(
      List<Long> pilotIds, DriverProperty driverProperty, DateTime startTime, DateTime endTime);


  void notifyPilotDutyEvent(Long pilotId, String oemDutyId, DateTime eventTime);

  List<PilotInactiveDto> getPilotsInactivatedBetween(DateTime startTime, DateTime endTime, List<Long> pilotIds);

  /**
   * Wraps the Boolean result in PrimeResponse instead of returning it bare.
   */
  PrimeResponse<Boolean> addReferral(PilotReferralDTO referralDTO);

  List<VendorDetailsDto> getVendorList();
}
