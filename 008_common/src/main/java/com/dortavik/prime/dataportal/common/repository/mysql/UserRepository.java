/*
 * Spring Data JPA repository for User rows with a single lookup by email and active flag.
 */
package com.dortavik.prime.dataportal.common.repository.mysql;

import com.dortavik.prime.dataportal.common.models.User;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface UserRepository extends JpaRepository<User, Long> {

  /**
   * Top1 limits the match to one row, and the Optional is empty when none is found.
   */
  Optional<User> findTop1ByEmailAndIsActive(String email, Boolean isActive);
}
