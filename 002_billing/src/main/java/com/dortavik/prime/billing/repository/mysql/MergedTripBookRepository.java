/*
 * JPA repository for merges that pair a forward and a return trip book.
 */
package com.dortavik.prime.billing.repository.mysql;

import com.dortavik.prime.billing.entity.mysql.MergedTripBook;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MergedTripBookRepository extends JpaRepository<MergedTripBook, Long> {

	List<MergedTripBook> findByForwardTripBookIdInAndIsActiveIsTrue(final Iterable<Long> forwardTripBookIds);

	List<MergedTripBook> findByReturnTripBookIdInAndIsActiveIsTrue(final Iterable<Long> returnTripBookIds);

	/**
	 * Active merges whose forward or return trip book is one of the given ids.
	 */
	List<MergedTripBook> findByForwardTripBookIdInAndIsActiveIsTrueOrReturnTripBookIdInAndIsActiveIsTrue(final Iterable<Long> forwardTripBookIds, final Iterable<Long> returnTripBookIds);

	/**
	 * In derived names And binds tighter than Or, so this matches forward id in list, or return id
	 * in list and active; a forward match returns inactive merges too.
	 */
	List<MergedTripBook> findByForwardTripBookIdInOrReturnTripBookIdInAndIsActiveIsTrue(final Iterable<Long> forwardTripBookIds, final Iterable<Long> returnTripBookIds);
}
