/*
 * Reads billing users by email or id from PrimeBillingUserRepository. When no record exists for
 * the session email, it creates one for the session user from UserContext.current().
 */
package com.dortavik.prime.billing.service.impl;

import com.dortavik.finance.context.UserContext;
import com.dortavik.prime.billing.entity.mysql.PrimeBillingUser;
import com.dortavik.prime.billing.repository.mysql.PrimeBillingUserRepository;
import com.dortavik.prime.billing.service.UserProfileService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserProfileServiceImpl implements UserProfileService {

  @Autowired private PrimeBillingUserRepository userRepository;

  /**
   * Saves only when no user has the session email, so an existing record's names and contact
   * number are returned unchanged rather than refreshed.
   */
  @Override
  public PrimeBillingUser persistSessionUserDetails() {
    PrimeBillingUser primeBillingUser = getUserByEmail(UserContext.current().getEmail());
    if (null == primeBillingUser) {
      primeBillingUser = new PrimeBillingUser();
      primeBillingUser.setEmail(UserContext.current().getEmail());
      primeBillingUser.setFirstName(UserContext.current().getFirstName());
      primeBillingUser.setLastName(UserContext.current().getLastName());
      primeBillingUser.setContactNumber(UserContext.current().getContactNumber());
      return userRepository.save(primeBillingUser);
    }
    return primeBillingUser;
  }

  @Override
  public PrimeBillingUser getUserByEmail(String email) {
    return userRepository.findByEmail(email);
  }

  @Override
  public PrimeBillingUser getUserById(Long id) {
    return userRepository.findDistinctById(id);
  }

  @Override
  public Long getUserIsByEmail(String email) {
    PrimeBillingUser primeBillingUser = getUserByEmail(email);
    // Yields null instead of throwing when no user has the given email.
    return (null != primeBillingUser) ? primeBillingUser.getId() : null;
  }

  @Override
  public Long getCurrentUserId() {
    // Can insert a new user row as a side effect, since it goes through persistSessionUserDetails.
    PrimeBillingUser primeBillingUser = persistSessionUserDetails();
    return (null != primeBillingUser) ? primeBillingUser.getId() : null;
  }
}
