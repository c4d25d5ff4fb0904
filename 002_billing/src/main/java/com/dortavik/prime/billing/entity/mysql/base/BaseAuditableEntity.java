package com.dortavik.prime.billing.entity.mysql.base;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

import org.joda.time.DateTime;

/** A baseclass for Entities which provides additional fields for auditing.
 *
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@MappedSuperclass
public class BaseAuditableEntity extends BaseEntity {

	@Column(name = "created_by")
	private Long createdBy;

	@Column(name = "last_updated_by")
	private Long lastUpdatedBy;

	/**
	 * Set default values while persisting for the first time.
	 */
	@Override
	@PrePersist
	public void onCreate() {
		// Keeps a creation time already set before the first persist; only a null one is filled
		// with the current time.
		setCreatedTimestamp(getCreatedTimestamp() == null ? DateTime.now() : getCreatedTimestamp());
		setUpdatedTimestamp(DateTime.now());
		// Defaults to true only when unset, so an explicit false survives the first save.
		setIsActive(getIsActive() == null ? true : getIsActive());
	}

	/**
	 * Set updated timestamp while updating.
	 */
	@Override
	@PreUpdate
	public void onUpdate() {
		setUpdatedTimestamp(DateTime.now());
	}
}
