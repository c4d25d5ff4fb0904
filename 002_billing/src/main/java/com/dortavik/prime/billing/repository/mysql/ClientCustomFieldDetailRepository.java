/*
 * JPA repository for a trip book's client custom field values, read by trip book id alone or
 * together with a field name.
 */
package com.dortavik.prime.billing.repository.mysql;

import com.dortavik.prime.billing.entity.mysql.ClientCustomFieldDetail;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ClientCustomFieldDetailRepository extends JpaRepository<ClientCustomFieldDetail, Long> {

	List<ClientCustomFieldDetail> findByTripBookId(Long tripBookId);

	ClientCustomFieldDetail findByTripBookIdAndFieldName(Long tripBookId, String fieldName);
}
