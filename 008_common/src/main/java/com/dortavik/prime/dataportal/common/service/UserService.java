/*
 * Contract for finding a user by email address.
 */
package com.dortavik.prime.dataportal.common.service;

import com.dortavik.prime.dataportal.common.models.User;

import java.util.Optional;

public interface UserService {

  Optional<User> findByEmailId(String emailId);


}
