/*
 * Spring Data JPA access to trip split custom field definitions for each client.
 */
package com.dortavik.prime.billing.repository.mysql;

import com.dortavik.prime.billing.entity.mysql.TripSplitCustomField;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TripSplitCustomFieldsRepository extends JpaRepository<TripSplitCustomField, Long> {

	/**
	 * Returns only the client's active fields, as an empty list when there are none.
	 */
	List<TripSplitCustomField> findByClientCodeAndIsActiveIsTrue(String clientCode);

}
