package com.dortavik.prime.billing.service;

import com.dortavik.cms.constants.FreightType;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.constants.TripType;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.finance.response.Response;
import com.dortavik.prime.billing.dto.CreateTripBook;
import com.dortavik.prime.billing.dto.DetentionSlabDto;
import com.dortavik.prime.billing.dto.ExcludeUnexcludeTBDto;
import com.dortavik.prime.billing.dto.TripBookSummaryByStatusDto;
import com.dortavik.prime.billing.dto.tripbook.MarketLoadedTripBookDto;
import com.dortavik.prime.billing.dto.tripbook.TripBookAnnexureDto;
import com.dortavik.prime.billing.dto.tripbook.TripBookDetailDto;
import com.dortavik.prime.billing.dto.tripbook.TripBookLiteDto;
import com.dortavik.prime.billing.entity.mysql.DetentionSlabDetail;
import com.dortavik.prime.billing.entity.mysql.FreightDetail;
import com.dortavik.prime.billing.entity.mysql.TripBook;
import com.dortavik.prime.billing.entity.mysql.TripDetentionDetail;
import com.dortavik.prime.billing.enums.DateRangeBasis;
import com.dortavik.prime.billing.enums.TripBookStatus;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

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

}
