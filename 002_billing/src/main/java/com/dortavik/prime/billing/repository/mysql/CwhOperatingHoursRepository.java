/*
 * JPA repository for operating hours rows looked up by one or several cwh codes.
 */
package com.dortavik.prime.billing.repository.mysql;

import com.dortavik.prime.billing.entity.mysql.CwhOperatingHours;

import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface CwhOperatingHoursRepository extends JpaRepository<CwhOperatingHours, Long> {

	List<CwhOperatingHours> findByCwhCodeInAndIsActiveIsTrue(List<String> cwhCodes);

	List<CwhOperatingHours> findByCwhCodeAndIsActiveIsTrue(String cwhCode);

	/**
	 * The native SQL, not the method name, defines this query: it returns each cwh_code from the
	 * given set that has a row, once.
	 */
	@Query(value="select distinct cwh_code from cwh_operating_hours where cwh_code in ?1", nativeQuery = true)
    List<String> findDistinctCwhCodeByCwhCodeInAndIsActiveIsTrue(Set<String> cwhCodes);
}
