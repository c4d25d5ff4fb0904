/*
 * JPA entity for cms_state_mapping rows, each pairing an isoCode with a stateCode under a
 * generated id.
 */
package com.dortavik.prime.dataportal.common.models;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "cms_state_mapping")
public class CmsStateMapping implements Serializable {

	@Id
	@GeneratedValue
	private Integer id;
	
	/**
	 * Nothing here enforces one row per isoCode, so a lookup by it may return several mappings.
	 */
	@Column(name = "iso_code")
	private String isoCode;
	
	@Column(name = "state_code")
	private String stateCode;

	public Integer getId() {
		return id;
	}

	public String getIsoCode() {
		return isoCode;
	}

	public String getStateCode() {
		return stateCode;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public void setIsoCode(String isoCode) {
		this.isoCode = isoCode;
	}

	public void setStateCode(String stateCode) {
		this.stateCode = stateCode;
	}
	
}
