package com.dortavik.prime.billing.service;

import com.dortavik.prime.billing.dto.ContractProcessedDetailDto;
import com.dortavik.prime.billing.entity.mysql.TripBook;

import java.math.BigDecimal;
import java.util.List;

/**
 * Contract for applying processed contract details to a trip book. It takes the freight charge and
 * the service type, origin, destination and vehicle type lists, and returns the resulting
 * TripBook.
 */
public interface TripBookCmsService {
    TripBook useContractDetails(TripBook tripBook, ContractProcessedDetailDto contractDetails,
                                BigDecimal freightCharge, List<String> serviceTypes,
                                List<String> originCode, List<String> destinationCode,
                                List<String> vehicleTypes);
}
