/*
 * Decides whether the business development surcharge applies to a client address from its GST
 * status and PAN. A null address gives false. An exempted address gives true, and so does a
 * not-registered one whose fourth PAN character is in the configured charset. A not-registered
 * address with a missing or short PAN throws.
 */
package com.dortavik.prime.billing.service.impl;

import com.dortavik.cms.dtos.ClientDTO;
import com.dortavik.cms.enums.GSTStatus;
import com.dortavik.finance.utils.StringUtils;
import com.dortavik.prime.billing.exceptions.PrimeBillingException;
import com.dortavik.prime.billing.service.BusinessDevelopmentSurchargeService;
import com.dortavik.prime.billing.utils.Constants;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class BusinessDevelopmentSurchargeServiceImpl implements BusinessDevelopmentSurchargeService {

  @Override
  public boolean getBDSurchargeApplicability(ClientDTO.ClientAddressDTO clientAddressDTO) {
    if (clientAddressDTO == null) {
      return false;
    }

    // The PAN is checked only for NOT_REGISTERED, because the OR short-circuits and the AND checks
    // status first, so an exempted address with no PAN still returns true.
    if (GSTStatus.EXEMPTED.equals(clientAddressDTO.getGstApplicable())
        || (GSTStatus.NOT_REGISTERED.equals(clientAddressDTO.getGstApplicable())
        && checkPanApplicability(clientAddressDTO))) {
      return true;
    }

    return false;
  }

  private boolean checkPanApplicability(ClientDTO.ClientAddressDTO clientAddressDTO) {
    // At least four characters are needed for charAt(3); a PAN such as "ABC" (length 3) throws
    // instead of returning false.
    if (StringUtils.isEmpty(clientAddressDTO.getPan())
        || clientAddressDTO.getPan().length() < 4) {
      throw new PrimeBillingException("Invalid PAN found");
    }

    // the fourth PAN character tells the holder type
    return Constants.PAN_BD_APPLICABLE_CHARSET.contains(String.valueOf(
        clientAddressDTO.getPan().charAt(3)));
  }
}
