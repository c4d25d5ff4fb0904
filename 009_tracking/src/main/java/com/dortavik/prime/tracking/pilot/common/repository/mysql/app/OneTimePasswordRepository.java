/*
 * Spring Data JPA repository for one-time passwords. They are looked up by their UUID key or as
 * the five highest-id rows, and deactivated per target.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.app;

import com.dortavik.prime.tracking.pilot.common.model.mysql.app.OneTimePassword;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface OneTimePasswordRepository extends JpaRepository<OneTimePassword, Long> {

  /**
   * Deactivates the target's OTPs that are still active and unexpired at the given time (epoch
   * millis, as the expiry column holds it).
   */
  @Modifying
  @Transactional
  @Query(value = "update one_time_password set is_active = 0 where target_id = :targetId "
      + "and is_active = 1 and expiry_timestamp > :now", nativeQuery = true)
  void deleteActiveByUserId(@Param("now") Long now, @Param("targetId") String targetId);

  /**
   * Single-row lookup with no active or expiry filter; returns null when the key is unknown.
   */
  OneTimePassword findByOtpKey(UUID otpKey);

  /**
   * Returns the five rows with the highest ids, across all targets and regardless of the active
   * flag.
   */
  List<OneTimePassword> findTop5ByOrderByIdDesc();

  /**
   * Delegates to the derived query and returns the same five rows, ordered by descending id.
   */
  default List<OneTimePassword> findTop5OrderByIdDesc() {
    return findTop5ByOrderByIdDesc();
  }

}
