package com.dortavik.prime.billing.service;

import com.dortavik.prime.billing.entity.mysql.PrimeBillingUser;

/**
 * Contract for persisting the session user's details, looking up billing users by email or id, and
 * getting the current user's id.
 */
public interface UserProfileService {

  PrimeBillingUser persistSessionUserDetails();

  PrimeBillingUser getUserByEmail(String email);

  PrimeBillingUser getUserById(Long userId);

  Long getUserIsByEmail(String preparedBy);

  Long getCurrentUserId();
}
