package com.dortavik.prime.billing.entity.mysql.base;

import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/** An auditable entity whose audit log records also name the asset that owns it (for example the
 * trip book of a charge detail). Subclasses fill ownerAssetId after insert/update; it is not stored.
 *
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@MappedSuperclass
public class OwnerWiseAuditableEntity extends BaseAuditableEntity {

	@Transient
	private String ownerAssetId;
}
