package com.dortavik.prime.billing.service;

import com.dortavik.cms.constants.FreightType;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.constants.TripType;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.prime.billing.dto.UnbilledTripDTO;
import com.dortavik.prime.billing.dto.audit.TripBookStatusUpdateDto;
import com.dortavik.prime.billing.entity.mysql.TripBook;
import com.dortavik.prime.billing.enums.DateRangeBasis;

import com.dortavik.prime.billing.enums.TripBookStatus;
import java.util.List;

/**
 * Contract for the invoicing side of trip books. It builds unbilled trip DTOs from trip book ids
 * or from a filtered, paged search, and converts a single TripBook. It also updates trip book
 * status and triggers fuel surcharge recalculation.
 */
public interface InvoiceService {
  List<UnbilledTripDTO> getUnbilledTripDtos(List<Long> tripBookIds);

  /**
   * The trip book filters are extended with billing statuses and invoice numbers. page and size
   * choose which slice of the matches the PaginatedResponse carries.
   */
  PaginatedResponse<UnbilledTripDTO> getUnbilledTripBooksByFilters(
      List<String> originCodes, List<ServiceType> serviceTypes, List<String> destinationCodes,
      List<String> clientCodes, List<Long> sourceIds, List<Long> destinationIds,
      TripType tripType, List<FreightType> freightTypes, Long startTime, Long endTime,
      DateRangeBasis dateRangeBasis, List<String> billingStatuses, List<String> invoiceNumbers,
      Integer page, Integer size);

  Boolean updateTripBookStatus(TripBookStatusUpdateDto tripBookStatusUpdateDto);

  UnbilledTripDTO convert(TripBook tripBook);


  /**
   * Moves the given trip books to the status sent by invoicing, then recalculates their fuel
   * surcharge.
   */
  void triggerRecalculation(List<Long> tripBookIds, TripBookStatus tripBookStatus);
}
