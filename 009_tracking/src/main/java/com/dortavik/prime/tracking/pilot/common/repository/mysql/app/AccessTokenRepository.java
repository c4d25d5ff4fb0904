/*
 * Spring Data JPA repository for login tokens. It finds tokens that are active and unexpired at a
 * caller-supplied time, and deactivates them by clearing a flag instead of deleting rows. The
 * native queries take the time as epoch millis and the token as hex converted with unhex. The JPQL
 * reads take a Joda DateTime whose millis are read inside the query expression.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.app;

import com.dortavik.prime.tracking.pilot.common.model.mysql.app.AccessToken;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface AccessTokenRepository extends JpaRepository<AccessToken, Long> {

  /**
   * Deactivates the token (given in hex, without dashes) if it is still active and unexpired at
   * the given time (epoch millis).
   */
  @Modifying
  @Transactional
  @Query(value = "update access_token set is_active = 0 where access_token = unhex(:accessToken) "
      + "and is_active = 1 and expiry_timestamp > :now", nativeQuery = true)
  void deleteAccessToken(@Param("now") Long now, @Param("accessToken") String accessToken);

  /**
   * Logs a user out everywhere by clearing the active flag on each of their tokens still valid at
   * now; tokens that have already expired keep their flag.
   */
  @Modifying
  @Transactional
  @Query("update AccessToken a set a.isActive = false where a.userId = :userId "
      + "and a.isActive = true and a.expiryTimestamp > :now")
  void deleteActiveByUserId(@Param("now") Long now, @Param("userId") Long userId);

  /**
   * Tokens active and not expired at the given time.
   */
  @Query("select a from AccessToken a where a.isActive = true "
      + "and a.expiryTimestamp > :#{#now.getMillis()}")
  List<AccessToken> findAllByIsActive(@Param("now") DateTime now);

  /**
   * The token given in hex, without dashes.
   */
  @Query(value = "select * from access_token where access_token = unhex(:accessToken) "
      + "and is_active = 1 and expiry_timestamp > :now", nativeQuery = true)
  AccessToken findByAccessToken(@Param("accessToken") String accessToken, @Param("now") Long now);

  /**
   * now must not be null, since the query expression calls getMillis on it.
   */
  @Query("select a from AccessToken a where a.userId = :userId and a.isActive = true "
      + "and a.expiryTimestamp > :#{#now.getMillis()}")
  List<AccessToken> findByUserId(@Param("userId") Long userId, @Param("now") DateTime now);

}
