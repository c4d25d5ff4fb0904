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
   * Deactivates the target's OTPs that are still active and unexpired at the given time.
   */
  @Modifying
  @Transactional
  @Query("update OneTimePassword o set o.isActive = false where o.targetId = :targetId "
      + "and o.isActive = true and o.expiryTimestamp > :now")
  void deleteActiveByUserId(@Param("now") Long now, @Param("targetId") String targetId);

  OneTimePassword findByOtpKey(UUID otpKey);

  List<OneTimePassword> findTop5ByOrderByIdDesc();

  default List<OneTimePassword> findTop5OrderByIdDesc() {
    return findTop5ByOrderByIdDesc();
  }

}
