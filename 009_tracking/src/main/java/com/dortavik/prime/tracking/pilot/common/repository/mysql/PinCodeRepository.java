/*
 * Spring Data JPA repository that resolves a numeric pin code to its single active row, or null
 * when none is active.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql;

import com.dortavik.prime.tracking.pilot.common.model.mysql.PinCode;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface PinCodeRepository extends JpaRepository<PinCode, Long> {

  PinCode findByPincodeAndIsActiveIsTrue(Long pincode);

}
