/*
 * JPA repository for active document zip records, looked up by one trip id, several trip ids or a
 * task id.
 */
package com.dortavik.prime.billing.repository.mysql;

import com.dortavik.prime.billing.entity.mysql.DocumentZip;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DocumentZipRepository extends JpaRepository<DocumentZip, Long> {

	DocumentZip findByTripIdAndIsActiveIsTrue(Long tripId);

	List<DocumentZip> findByTripIdInAndIsActiveIsTrue(List<Long> tripIds);

	DocumentZip findByTaskIdAndIsActiveIsTrue(String taskId);
}
