/*
 * JPA entity for the business_owner table: a generated integer id plus a name, email, active flag,
 * numeric user id and silo, held as plain fields with getters and setters. It does not extend
 * AbstractEntity, so no audit callbacks run and isActive stays null unless it is set.
 */
package com.dortavik.prime.dataportal.common.models;

import com.dortavik.prime.dataportal.common.enums.SILO;

import java.io.Serializable;
import java.math.BigInteger;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "business_owner")
public class BusinessOwner implements Serializable {

	@Id
	@GeneratedValue
	private Integer id;

	@Column(name = "business_owner_name")
	private String businessOwnerName;

	@Column(name = "is_active")
	private Boolean isActive;
	
	@Column(name ="business_owner_email_id")
	private String businessOwnerEmailId;
	
	/**
	 * Held as a BigInteger rather than a long, so values wider than 64 bits fit.
	 */
	@Column(name= "user_id")
	private BigInteger userId;

	/**
	 * Saved as the constant's name, so renaming a SILO constant leaves existing rows unreadable.
	 */
	@Column(name= "silo")
	@Enumerated(EnumType.STRING)
	private SILO silo;
	
	public Integer getId() {
		return id;
	}

	public String getBusinessOwnerName() {
		return businessOwnerName;
	}

	public Boolean getIsActive() {
		return isActive;
	}

	public String getBusinessOwnerEmailId() {
		return businessOwnerEmailId;
	}

	public BigInteger getUserId() {
		return userId;
	}

	public SILO getSilo() {
		return silo;
	}

	

	public void setId(Integer id) {
		this.id = id;
	}

	public void setBusinessOwnerName(String businessOwnerName) {
		this.businessOwnerName = businessOwnerName;
	}

	public void setIsActive(Boolean isActive) {
		this.isActive = isActive;
	}

	public void setBusinessOwnerEmailId(String businessOwnerEmailId) {
		this.businessOwnerEmailId = businessOwnerEmailId;
	}

	public void setUserId(BigInteger userId) {
		this.userId = userId;
	}

	public void setSilo(SILO silo) {
		this.silo = silo;
	}

}
