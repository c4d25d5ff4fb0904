/*
 * JPA entity mapping the commodities table, which pairs an integer id with a commodity name; the
 * caller must set the id.
 */
package com.dortavik.prime.tracking.vehicle.common.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Entity
@Table(name = "commodities")
public class Commodity{

	@Id
	private Integer id;

	@Column(name = "commodity")
	private String commodity;
	
}
