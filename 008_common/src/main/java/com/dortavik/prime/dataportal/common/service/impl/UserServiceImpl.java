/*
 * Resolves an email to a user through the repository's derived query, which matches only active
 * users. An unknown email, or an email that belongs only to inactive users, gives an empty
 * Optional.
 */
package com.dortavik.prime.dataportal.common.service.impl;

import com.dortavik.prime.dataportal.common.models.User;
import com.dortavik.prime.dataportal.common.repository.mysql.UserRepository;
import com.dortavik.prime.dataportal.common.service.UserService;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserServiceImpl implements UserService {

  @Autowired
  UserRepository userRepository;

  @Override
  public Optional<User> findByEmailId(String emailId) {
    // Only an active user counts as the session user.
    return userRepository.findTop1ByEmailAndIsActive(emailId, Boolean.TRUE);
  }
}
