/*
 * Declares setting a trip book's client address, optionally with the previous trip book, and
 * keeping addresses per client and GSTIN in step with CMS deletions, resets, activation changes
 * and newly added addresses.
 */
package com.dortavik.prime.billing.service;

import com.dortavik.prime.billing.dto.GstApplicabilityDTO;
import com.dortavik.prime.billing.entity.mysql.TripBook;

import java.util.List;

public interface TripBookClientAddressService {
  void setClientAddress(TripBook tripBook);

  void setClientAddress(TripBook tripBook, TripBook oldTripBook);

  void deleteClientAddressOnCmsTrigger(String clientCode, List<String> gstins);

  /**
   * Returns a boxed Boolean, so callers should allow for null.
   */
  Boolean resetClientAddress(String clientCode, GstApplicabilityDTO gstDtoList);

  void updateAddressForClient(String gstin, String clientCode, Boolean active);

  void processAddedClientAddress(String gstin);
}
