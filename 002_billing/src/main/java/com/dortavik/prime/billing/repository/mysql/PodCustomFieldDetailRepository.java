/*
 * JPA repository for a trip book's POD custom field values, listed by trip book id or picked by
 * trip book id and field name.
 */
package com.dortavik.prime.billing.repository.mysql;

import com.dortavik.prime.billing.entity.mysql.PodCustomFieldDetail;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PodCustomFieldDetailRepository extends JpaRepository<PodCustomFieldDetail, Long> {

	List<PodCustomFieldDetail> findByTripBookId(Long tripBookId);

	PodCustomFieldDetail findByTripBookIdAndFieldName(Long tripBookId, String fieldName);
}
