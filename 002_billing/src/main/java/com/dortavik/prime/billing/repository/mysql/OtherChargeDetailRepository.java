/*
 * JPA repository for a trip book's other charges, listed by trip book id or picked by trip book id
 * and name.
 */
package com.dortavik.prime.billing.repository.mysql;

import com.dortavik.prime.billing.entity.mysql.OtherChargeDetail;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface OtherChargeDetailRepository extends JpaRepository<OtherChargeDetail, Long> {

	List<OtherChargeDetail> findByTripBookId(Long tripBookId);

	OtherChargeDetail findByTripBookIdAndName(Long tripBookId, String name);
}
