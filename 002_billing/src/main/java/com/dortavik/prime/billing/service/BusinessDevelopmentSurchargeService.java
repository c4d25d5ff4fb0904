/*
 * Declares one yes-or-no check of BD surcharge applicability for a client address.
 */
package com.dortavik.prime.billing.service;

import com.dortavik.cms.dtos.ClientDTO;

public interface BusinessDevelopmentSurchargeService {

  boolean getBDSurchargeApplicability(ClientDTO.ClientAddressDTO clientAddressDTO);
}
