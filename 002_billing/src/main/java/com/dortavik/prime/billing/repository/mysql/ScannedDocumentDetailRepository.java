/*
 * JPA repository for scanned documents of a trip book, listing its active ones or picking the
 * active one with a given document name.
 */
package com.dortavik.prime.billing.repository.mysql;

import com.dortavik.prime.billing.entity.mysql.ScannedDocumentDetail;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ScannedDocumentDetailRepository extends JpaRepository<ScannedDocumentDetail, Long> {

	List<ScannedDocumentDetail> findByTripBookIdAndIsActiveIsTrue(Long tripBookId);

	ScannedDocumentDetail findByTripBookIdAndDocumentNameAndIsActiveIsTrue(Long tripBookId, String documentName);
}
