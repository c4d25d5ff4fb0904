/*
 * JPA repository for trip book field properties; its finder returns active rows for one field name
 * whose value-filled flag matches.
 */
package com.dortavik.prime.billing.repository.mysql;

import com.dortavik.prime.billing.entity.mysql.TripBookFieldProperty;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TripBookFieldPropertyRepository extends JpaRepository<TripBookFieldProperty, Long> {

    List<TripBookFieldProperty> findByFieldNameAndIsValueFilledAndIsActiveIsTrue(String fieldName, Boolean isValueFilled);
}
