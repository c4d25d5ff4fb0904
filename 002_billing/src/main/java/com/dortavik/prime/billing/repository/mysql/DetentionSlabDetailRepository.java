/*
 * JPA repository for detention slab details, using only the inherited methods.
 */
package com.dortavik.prime.billing.repository.mysql;

import com.dortavik.prime.billing.entity.mysql.DetentionSlabDetail;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DetentionSlabDetailRepository extends JpaRepository<DetentionSlabDetail, Long> {
}
