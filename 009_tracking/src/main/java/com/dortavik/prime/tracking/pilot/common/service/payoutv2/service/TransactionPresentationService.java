/*
 * Defines the service for payout transaction queries. It turns a TransactionFilter into status,
 * duty-id and pilot-id lists, checks the filter, and returns a page of matching transactions. It
 * also builds the translated texts and the trip-section label the pilot app shows for a payout
 * type.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service;

import com.dortavik.prime.tracking.pilot.common.service.accountant.pojo.PaginationDto;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotTrip;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.ReferenceType;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.TransactionFilter;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public interface TransactionPresentationService {

  List<String> getStatusListFromFilters(TransactionFilter transactionFilter);

  List<String> getDutyListFromFilter(String dutyList);

  List<Long> getUserIdFromFilter(TransactionFilter transactionFilter);

  void validateFilters(TransactionFilter filter, String dutyIdList);

  /**
   * Takes the lists the parsing methods produce, along with a page number and page size, and
   * returns one page of results wrapped in a PaginationDto.
   */
  PaginationDto getTransactionsForFilters(
      DateTime start,
      DateTime end,
      Boolean isCompassReport,
      DateTime updatedStart,
      DateTime updatedEnd,
      String comments,
      PilotPayoutTransactionType transactionType,
      List<String> referenceIds,
      ReferenceType referenceType,
      List<String> statuses,
      List<Long> pilotIds,
      int page,
      int pageSize);

  Map<String, String> getTranslationMapForPilotApp(
      String language, Long endTimestamp, PilotPayoutTransactionType transactionType);

  String getSectionForPilotApp(List<PilotTrip> trips);
}
