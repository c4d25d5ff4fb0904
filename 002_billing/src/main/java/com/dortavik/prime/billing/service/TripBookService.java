package com.dortavik.prime.billing.service;

import com.dortavik.cms.constants.FreightType;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.constants.TripType;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.finance.response.Response;
import com.dortavik.cms.dtos.PrimeContractRouteFullDetailDTO;
import com.dortavik.finance.enums.TaskType;
import com.dortavik.prime.billing.dto.ChangeLogDTO;
import com.dortavik.prime.billing.dto.CreateTripBook;
import com.dortavik.prime.billing.dto.CustomField;
import com.dortavik.prime.billing.dto.FscRecalculationPayload;
import com.dortavik.prime.billing.dto.DetentionSlabDto;
import com.dortavik.prime.billing.dto.ExcludeUnexcludeTBDto;
import com.dortavik.prime.billing.dto.TripBookSummaryByStatusDto;
import com.dortavik.prime.billing.dto.tripbook.MarketLoadedTripBookDto;
import com.dortavik.prime.billing.dto.tripbook.TripBookAnnexureDto;
import com.dortavik.prime.billing.dto.tripbook.TripBookDetailDto;
import com.dortavik.prime.billing.dto.tripbook.TripBookLiteDto;
import com.dortavik.prime.billing.entity.mysql.DetentionSlabDetail;
import com.dortavik.prime.billing.entity.mysql.FailedTripBook;
import com.dortavik.prime.billing.entity.mysql.FreightDetail;
import com.dortavik.prime.billing.entity.mysql.TripBook;
import com.dortavik.prime.billing.entity.mysql.TripBookFieldProperty;
import com.dortavik.prime.billing.entity.mysql.TripDetentionDetail;
import com.dortavik.prime.billing.enums.DateRangeBasis;
import com.dortavik.prime.billing.enums.RouteTagSource;
import com.dortavik.prime.billing.enums.TripBookStatus;
import com.dortavik.prime.billing.helper.dto.RuleApplicabilityHelper;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.util.MultiValueMap;

/**
 * Trip book lookups by trip book, journey, planning and trip id, filtered queries, saves, contract
 * data and detention slabs.
 */
public interface TripBookService {

  TripBookLiteDto getTripBookLiteDto(Long tripBookId);

  TripBookDetailDto getTripBookDetailedDto(Long tripBookId);

  TripBook getTripBookEntryById(Long tripBookId);

  List<TripBook> getTripBookEntriesById(List<Long> tripBookIds);

  /**
   * Returns every trip book in one status as a list, with no paging.
   */
  List<TripBook> getTripBookEntriesByTripBookStatus(TripBookStatus tripBookEntryStatus);

  TripBook getTripBookEntryByJourneyId(Long journeyId);

  /**
   * Journey ids are stored as text: market trips carry a "-M" suffix.
   */
  TripBook getTripBookEntryByJourneyId(String journeyId);

  TripBook getTripBookEntryByPlanningId(Long planningId);

  List<DetentionSlabDto> convertDetentionSlabs(List<DetentionSlabDetail> detentionSlabs);

  /**
   * page and size pick one slice of the matches; the criteria methods below return all ids or a
   * count instead.
   */
  PaginatedResponse<TripBookLiteDto> getPaginatedTripBooksByFilters(
          List<String> originCodes,
          List<ServiceType> serviceTypes,
          List<String> destinationCodes,
          List<String> clientCodes,
          List<Long> sourceIds,
          List<Long> destinationIds,
          TripType tripType,
          List<FreightType> freightTypes,
          List<TripBookStatus> tripBookEntryStatuses,
          Long startTime,
          Long endTime,
          DateRangeBasis dateRangeBasis,
          Integer page,
          Integer size);

  /**
   * Takes page and size like the paginated query but returns summaries keyed by a String.
   */
  Map<String, TripBookSummaryByStatusDto> getTripBooksSummaryByFilters(
          List<String> originCodes,
          List<ServiceType> serviceTypes, List<String> destinationCodes, List<String> clientCodes,
          List<Long> sourceIds, List<Long> destinationIds, TripType tripType,
          List<FreightType> freightTypes, Long startTime, Long endTime,
          DateRangeBasis dateRangeBasis, Integer page, Integer size);

  TripBook makeNewTripBookEntry(CreateTripBook tripBookCreationRequest);

  TripBook preProcessAndSave(TripBook tripBook);

  /**
   * Deprecated; preProcessAndSave takes and returns the same types.
   */
  @Deprecated
  TripBook save(TripBook tripBook);

  List<TripBook> preProcessAndSave(List<TripBook> tripBooks);

  /**
   * Deprecated list form; preProcessAndSave has the same list signature.
   */
  @Deprecated
  List<TripBook> save(List<TripBook> tripBooks);

  List<TripBookLiteDto> convert(List<TripBook> tripBooks);

  Boolean excludeUnexcludeTripBooks(ExcludeUnexcludeTBDto excludeUnexcludeTripBook);

  /**
   * Keyed by trip id, not trip book id, and returns the affected TripBook.
   */
  TripBook deleteTripBookOnTripDelete(Long tripId);

  List<TripBook> getTripBookEntriesByContractCodeAndStatusIn(String contractCode,
      List<TripBookStatus> statuses);

  TripBook updateOptionalContractFields(TripBook tripBook, List<String> sourceCodes,
      List<String> destinationCodes, List<String> vehicleTypes);

  /**
   * Turns slab DTOs into slab entities; convertDetentionSlabs maps in the opposite direction.
   */
  List<DetentionSlabDetail> getDetentionSlabs(TripDetentionDetail tripDetentionDetail,
                                              List<DetentionSlabDto> slabs);

  TripBook updateContractRouteCode(TripBook tripBook, String routeCode);

  void retryReportGeneration(String reportId);

  TripBook processTripCreateWithoutCmsData(CreateTripBook tripBookCreationRequest);

  TripBook getAndUseCmsData(TripBook tripBook, BigDecimal freightDetailFreightCharge,
      List<String> sourceCode, List<String> sourceType, List<String> destinationCode,
      List<String> vehicleParameters);

  /**
   * Returns a Long rather than a TripBook.
   */
  Long processMarketLoadedTrip(MarketLoadedTripBookDto tripBookCreationRequest);

  <T> T convertTo(Response clmsResponse, Class<T> toClass);

  List<TripBook> getTripBookEntryByJourneyIdIn(List<Long> journeyIds);

  /**
   * Returns nothing, so a trip book that is not editable can only be reported by throwing.
   */
  void isTripBookEditable(Long tripBookId);

  /**
   * Same check, given the entity instead of its id.
   */
  void isTripBookEditable(TripBook tripBook);

  BigDecimal calculateFreightChargeAsHigherValue(FreightDetail freightDetail);

  List<TripBookAnnexureDto> getTripBookDetailByJourneyIds(List<Long> journeyIds);

  String getVehicleName(String vehicleTypeCode);

  Map<String, String> getVehicleMap();

  /**
   * Same filters as getPaginatedTripBooksByFilters without page and size, so all matching ids come
   * back at once.
   */
  List<Long>  getAllTripBookIdsByCriteria(List<String> originCodes,
                                                  List<ServiceType> serviceTypes,
                                                  List<String> destinationCodes,
                                                  List<String> clientCodes,
                                                  List<Long> sourceIds, List<Long> destinationIds,
                                                  TripType tripType,
                                                  List<FreightType> freightTypes,
                                                  List<TripBookStatus> tripBookEntryStatuses,
                                                  Long startTime, Long endTime,
                                                  DateRangeBasis dateRangeBasis);

  /**
   * Count for the same criteria as getAllTripBookIdsByCriteria.
   */
  Long getTripBookCountByCriteria(List<String> originCodes,
                                          List<ServiceType> serviceTypes,
                                          List<String> destinationCodes,
                                          List<String> clientCodes,
                                          List<Long> sourceIds, List<Long> destinationIds,
                                          TripType tripType,
                                          List<FreightType> freightTypes,
                                          List<TripBookStatus> tripBookEntryStatuses,
                                          Long startTime, Long endTime,
                                          DateRangeBasis dateRangeBasis);

  void deleteIncidentalCharges(TripBook tripBook);

  void deleteOtherChargeDetails(TripBook tripBook);


  TripBook updateContractRouteCode(TripBook tripBook, PrimeContractRouteFullDetailDTO contractRoute,
      boolean checkEditable, RouteTagSource routeTagSource);

  /**
   * Ids of active trip books of the clients in the statuses (names), started between from and to
   * (millis); a null or empty filter adds no condition.
   */
  List<Long> getTripBookIds(Set<String> clientCodes, Set<String> statuses, Long from, Long to);

  /**
   * Parents of the given child split trips that can still be edited.
   */
  List<Long> getEditableParentTripIds(List<Long> childTripBookIds);

  /**
   * Keeps the trips that are edited directly: child split trips (edited through their parent) and
   * trips that can no longer be edited are removed.
   */
  List<Long> removeUneditableSplitTrips(List<Long> tripBookIds);

  /**
   * One payload per editable, non-child trip book of the contracts (or routes) whose trip started
   * between from and to; null sets and dates add no condition.
   */
  List<FscRecalculationPayload> getFscRecalculationPayloads(Set<String> contractCodes,
      Set<String> routeCodes, DateTime from, DateTime to);

  /**
   * Same rule as isTripBookEditable, answered instead of thrown.
   */
  boolean isEditable(TripBook tripBook);

  /**
   * Unbilled trip books whose fuel surcharge lacks today's diesel rate.
   */
  List<Long> getIdsForFscTodayRateMissing();

  void updateTripBookStatus(List<Long> tripBookIds, TripBookStatus status);

  List<ChangeLogDTO.BillingComponentChangeLog> getBillingComponentChanges(
      TripBookDetailDto oldTripBook, TripBookDetailDto newTripBook);

  /**
   * Asks the invoicing system's GST rules which state (and address) applies to each trip book.
   * With setAddress, addresses fixed by a rule are written to the trip books.
   */
  RuleApplicabilityHelper getApplicableStateByTripBook(List<TripBook> tripBooks,
      String clientCode, ServiceType serviceType, boolean setAddress);

  String getStateForAddress(MultiValueMap<String, Long> billingStateToTripBookIds);

  /**
   * Editable trip books of a client, optionally only those holding the address hash (billing or
   * mailing) and of one service type. includeUnbilled also takes UNBILLED trip books.
   */
  List<TripBook> getEditableTripBooksWithClientAndAddressHashAndServiceType(String clientCode,
      String addressHash, String serviceType, boolean includeUnbilled);

  List<Long> getEditableTripBookIdsWithClientAndAddressHashAndServiceType(String clientCode,
      String addressHash, String serviceType, boolean includeUnbilled);

  void fetchPropertiesForTripBooks(List<TripBook> tripBooks);

  /**
   * Schedules the task that refreshes the client's addresses; the payload is
   * "clientCode,serviceType".
   */
  void createTask(String clientCode, String serviceType, TaskType taskType, boolean emailTriggered);

  /**
   * Clears both address hashes (and invoice groups) of the trip books and saves them.
   */
  void resetAddressHash(List<Long> tripBookIds);

  FailedTripBook getFailedTripBook(Long journeyId);

  List<String> searchAttachableRoutes(FailedTripBook failedTripBook);

  CreateTripBook failedTripBookToCreateTripBook(FailedTripBook failedTripBook);

  /**
   * Sets a manually computed fuel surcharge on the client's trip book.
   */
  void updateManualFuelSurcharge(String clientCode, Long tripBookId, BigDecimal fscAmount);

  /**
   * Adds to a trip book the POD and client custom fields (and their field properties) it does not
   * have yet. propertyMap holds its properties keyed "section|fieldName".
   */
  void alterCustomFields(TripBook tripBook, List<CustomField> podFields,
      List<CustomField> clientFields, Map<String, TripBookFieldProperty> propertyMap);
}
