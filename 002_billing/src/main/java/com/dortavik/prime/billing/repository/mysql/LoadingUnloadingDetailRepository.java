/*
 * JPA repository for loading and unloading details; its finder lists the active rows of one trip
 * book.
 */
package com.dortavik.prime.billing.repository.mysql;

import com.dortavik.prime.billing.entity.mysql.LoadingUnloadingDetail;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface LoadingUnloadingDetailRepository extends JpaRepository<LoadingUnloadingDetail, Long> {

	List<LoadingUnloadingDetail> findByTripBookIdAndIsActiveIsTrue(Long tripBookId);

}
