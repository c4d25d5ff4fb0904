/*
 * JPA entity mapping one row of the Client table, with Lombok generating its getters and setters;
 * the id has no generation strategy, so the caller must set it before saving.
 */
package com.dortavik.prime.tracking.vehicle.common.model;

import com.dortavik.prime.tracking.pilot.common.enums.CommodityNature;
import com.dortavik.prime.tracking.vehicle.common.enums.ClientType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "Client")
@Getter
@Setter
public class Client{

	@Id
	private Integer id;

	/**
	 * Marked unique for schema generation, so where that constraint exists a second client with
	 * the same code fails on flush.
	 */
	@Column(unique = true)
	private String code;

	@Column(name = "clientname")
	private String clientName;

	@Column(name = "business_owner")
	private String businessOwner;

	/**
	 * Stored as the enum constant's name, so renaming a ClientType constant stops existing rows
	 * from loading.
	 */
	@Column(name = "client_type")
	@Enumerated(EnumType.STRING)
	private ClientType clientType;
	
	@Column(name = "commodity_nature")
	@Enumerated(EnumType.STRING)
	CommodityNature commodityNature;
}
