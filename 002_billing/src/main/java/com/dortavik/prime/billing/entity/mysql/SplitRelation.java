/*
 * Entity for the split_relation table, linking a parent trip book to a child trip book by id.
 */
package com.dortavik.prime.billing.entity.mysql;

import com.dortavik.finance.entity.mysql.base.BaseAuditableEntity;
import com.dortavik.prime.billing.annotation.Auditable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Table(name = "split_relation")
@Entity
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@Builder
@Auditable
public class SplitRelation extends BaseAuditableEntity {

	/**
	 * Both ids are plain Long columns, not JPA associations, so no TripBook is loaded, joined or
	 * cascaded through this entity.
	 */
	@Column(name = "parent_trip_book_id")
	private Long parentTripBookId;

	@Column(name = "child_trip_book_id")
	private Long childTripBookId;
}
