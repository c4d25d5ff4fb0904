/*
 * JPA entity for the Client table describing one client: a generated id, a unique code, a separate
 * cms client code, name, owner, type, tags, squad and flags. The owner appears twice, as a
 * free-text name and as a business owner id, and nothing here links or syncs the two. Update
 * tracking is manual through updatedBy and lastUpdatedOn, because this class does not extend
 * AbstractEntity and has no lifecycle callbacks.
 */
package com.dortavik.prime.dataportal.common.models;

import com.dortavik.prime.dataportal.common.enums.ClientType;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name ="Client")
public class Client implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Integer id;

	/**
	 * Marked unique in the mapping only; setCode itself performs no duplicate check.
	 */
	@Column(unique = true)
	private String code;

	@Column(name = "cms_client_code")
	private String cmsClientCode;

	@Column(name = "clientname")
	private String clientName;

	@Column(name = "business_owner")
	private String businessOwner;
	
	@Column(name = "updated_by")
	private String updatedBy;
	
	/**
	 * Stored by constant name, COLD or DRY, rather than by ordinal, so reordering ClientType is
	 * harmless but renaming a constant is not.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "client_type")
	private ClientType clientType;

	@Column(name = "last_updated_on")
	private Timestamp lastUpdatedOn;
	
	/**
	 * A primitive boolean, so a new Client defaults to false and a null column value cannot be
	 * loaded into it.
	 */
	@Column(name = "vehicles_registered")
	private boolean vehiclesRegistered;
	
	@Column(name = "tags")
	private String tags;
	
	@Column(name = "business_owner_id")
	private Integer businessOwnerId; 
	
	/**
	 * The Java property is squad but the column is squad_name, so JPQL queries must say squad.
	 */
	@Column(name ="squad_name")
	private String squad;
	
	@Column(name = "is_active")
	private Boolean isActive;

	public Integer getId() {
		return id;
	}

	public String getCode() {
		return code;
	}

	public String getCmsClientCode() {
		return cmsClientCode;
	}

	public String getClientName() {
		return clientName;
	}

	public String getBusinessOwner() {
		return businessOwner;
	}

	public String getUpdatedBy() {
		return updatedBy;
	}

	public ClientType getClientType() {
		return clientType;
	}

	public Timestamp getLastUpdatedOn() {
		return lastUpdatedOn;
	}

	public boolean isVehiclesRegistered() {
		return vehiclesRegistered;
	}

	public String getTags() {
		return tags;
	}

	public Integer getBusinessOwnerId() {
		return businessOwnerId;
	}

	public String getSquad() {
		return squad;
	}

	public Boolean getIsActive() {
		return isActive;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setCmsClientCode(String cmsClientCode) {
		this.cmsClientCode = cmsClientCode;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	public void setBusinessOwner(String businessOwner) {
		this.businessOwner = businessOwner;
	}

	public void setUpdatedBy(String updatedBy) {
		this.updatedBy = updatedBy;
	}

	public void setClientType(ClientType clientType) {
		this.clientType = clientType;
	}

	public void setLastUpdatedOn(Timestamp lastUpdatedOn) {
		this.lastUpdatedOn = lastUpdatedOn;
	}

	public void setVehiclesRegistered(boolean vehiclesRegistered) {
		this.vehiclesRegistered = vehiclesRegistered;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public void setBusinessOwnerId(Integer businessOwnerId) {
		this.businessOwnerId = businessOwnerId;
	}

	public void setSquad(String squad) {
		this.squad = squad;
	}

	public void setIsActive(Boolean isActive) {
		this.isActive = isActive;
	}
	
	
}
