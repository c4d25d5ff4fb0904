package com.dortavik.prime.billing.entity.mysql.base;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Version;

import lombok.Getter;
import lombok.Setter;

import com.dortavik.prime.billing.entity.hibernate.usertype.JodaDateTimeAsMillis;
import com.dortavik.prime.billing.entity.hibernate.usertype.JodaLocalTimeAsMillis;

import org.hibernate.annotations.TypeDef;
import org.hibernate.annotations.TypeDefs;
import org.joda.time.DateTime;
import org.joda.time.LocalTime;

/** A baseclass for Entities: id, optimistic lock version, timestamps and the active flag.
 * Joda date-times and local times of all entities are stored as millis.
 */
@TypeDefs({
		@TypeDef(typeClass = JodaDateTimeAsMillis.class, defaultForType = DateTime.class),
		@TypeDef(typeClass = JodaLocalTimeAsMillis.class, defaultForType = LocalTime.class)})
@Getter
@Setter
@MappedSuperclass
public class BaseEntity implements Serializable {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Long id;

	@Version
	@Column(name = "record_version_number")
	private Integer recordVersionNumber;

	@Column(name = "created_timestamp")
	private DateTime createdTimestamp;

	@Column(name = "updated_timestamp")
	private DateTime updatedTimestamp;

	@Column(name = "is_active")
	private Boolean isActive;

	/**
	 * Set default values while persisting for the first time.
	 */
	@PrePersist
	public void onCreate() {
		setCreatedTimestamp(getCreatedTimestamp() == null ? DateTime.now() : getCreatedTimestamp());
		setUpdatedTimestamp(DateTime.now());
		setIsActive(getIsActive() == null ? true : getIsActive());
	}

	/**
	 * Set updated timestamp while updating.
	 */
	@PreUpdate
	public void onUpdate() {
		setUpdatedTimestamp(DateTime.now());
	}
}
