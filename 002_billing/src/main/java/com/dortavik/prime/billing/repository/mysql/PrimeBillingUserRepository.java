/*
 * JPA repository for billing users, found by email or by id, each returning one user or null.
 */
package com.dortavik.prime.billing.repository.mysql;

import com.dortavik.prime.billing.entity.mysql.PrimeBillingUser;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PrimeBillingUserRepository extends JpaRepository<PrimeBillingUser, Long> {

	PrimeBillingUser findByEmail(String email);

	PrimeBillingUser findDistinctById(Long createdBy);
}
