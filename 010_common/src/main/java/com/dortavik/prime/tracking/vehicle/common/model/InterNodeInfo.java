/*
 * JPA entity for a Hub_Distances row that links a source code to a destination code and carries a
 * tat value.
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
@Table(name = "Hub_Distances")
public class InterNodeInfo{

	@Id
	private Long id;

	private Float tat;

	@Column(name = "destination")
	private String destination;

	@Column(name = "source")
	private String source;
}
