/*
 * JPA repository for a trip book's incidental charges, listed by trip book id or picked by trip
 * book id and charge name.
 */
package com.dortavik.prime.billing.repository.mysql;

import com.dortavik.prime.billing.entity.mysql.IncidentalChargeDetail;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface IncidentalChargeDetailRepository extends JpaRepository<IncidentalChargeDetail, Long> {

	List<IncidentalChargeDetail> findByTripBookId(Long tripBookId);

	IncidentalChargeDetail findByTripBookIdAndName(Long tripBookId, String name);
}
