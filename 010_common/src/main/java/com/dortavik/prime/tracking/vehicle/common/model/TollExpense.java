/*
 * JPA entity for one toll expense row between a source hub and a destination hub. It is classified
 * by toll type, validity, route type, vehicle type and a validity target, and carries an amount,
 * an active flag and insert and delete timestamps. Lombok supplies the accessors and the
 * no-argument constructor that the persistence provider needs. The explicit all-field constructor
 * carries @ConstructorProperties, so bean-aware tools such as Jackson can bind each parameter to a
 * property by name.
 */
package com.dortavik.prime.tracking.vehicle.common.model;

import com.dortavik.prime.tracking.common.enums.vehicle.VehicleType;
import com.dortavik.prime.tracking.vehicle.common.enums.ExpenseType;
import com.dortavik.prime.tracking.vehicle.common.enums.RouteType;
import com.dortavik.prime.tracking.vehicle.common.enums.TollValidityTargetType;
import com.dortavik.prime.tracking.vehicle.common.enums.TollValidityType;

import java.beans.ConstructorProperties;
import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "hub2hub_toll_expenses_v3")
public class TollExpense implements Serializable{

	/**
	 * These four enum fields are protected, so subclasses and same-package code can reach them
	 * directly. Each is stored as its constant name.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "toll_type")
	protected ExpenseType tollType;

	@Enumerated(EnumType.STRING)
	@Column(name = "validity")
	protected TollValidityType tollValidity;

	@Enumerated(EnumType.STRING)
	@Column(name = "route_type")
	protected RouteType routeType;

	@Enumerated(EnumType.STRING)
	@Column(name = "vehicle_type")
	protected VehicleType vehicleType;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long id;

	@Column(name = "src_hub_code")
	private String sourceHubCode;

	@Column(name = "dest_hub_code")
	private String destinationHubCode;

	@Enumerated(EnumType.STRING)
	@Column(name = "toll_validity_target_type")
	private TollValidityTargetType tollValidityTargetType;

	@Column(name = "toll_validity_target_code")
	private String tollValidityTargetCode;

	@Column(name = "route_name")
	private String routeName;

	/**
	 * The field keeps its column-style name, and the getter and setter Lombok derives from it
	 * follow that spelling.
	 */
	@Column(name = "h2h_path_code")
	private String h2h_path_code;

	@Column(name = "amount")
	private Integer amount;

	/**
	 * columnDefinition makes generated DDL use the DateTime type for this java.util.Date column
	 * instead of the provider's default.
	 */
	@Column(name = "insert_timestamp", columnDefinition = "DateTime")
	private Date insertTimestamp;

	/**
	 * A primitive int, so it defaults to 0 under the no-argument constructor and can never hold
	 * null in memory.
	 */
	@Column(name = "is_active")
	private int isActive;

	@Column(name = "delete_timestamp", columnDefinition = "DateTime")
	private Date deleteTimestamp;

	/**
	 * The names are listed in parameter order and must stay aligned with the parameters. If they
	 * drift, a property binds to the wrong argument; for example, swapping the two hub code
	 * entries would reverse source and destination on deserialization.
	 */
	@ConstructorProperties({"tollType", "tollValidity", "routeType", "vehicleType", "id", "sourceHubCode",
			"destinationHubCode", "tollValidityTargetType", "tollValidityTargetCode", "routeName", "h2h_path_code",
			"amount", "insertTimestamp", "isActive", "deleteTimestamp"})
	public TollExpense(ExpenseType tollType, TollValidityType tollValidity, RouteType routeType,
			VehicleType vehicleType, Long id, String sourceHubCode, String destinationHubCode,
			TollValidityTargetType tollValidityTargetType, String tollValidityTargetCode, String routeName,
			String h2h_path_code, Integer amount, Date insertTimestamp, int isActive, Date deleteTimestamp) {
		// Copies every argument as given, with no validation or defaulting, so nulls pass straight
		// into the fields.
		this.tollType = tollType;
		this.tollValidity = tollValidity;
		this.routeType = routeType;
		this.vehicleType = vehicleType;
		this.id = id;
		this.sourceHubCode = sourceHubCode;
		this.destinationHubCode = destinationHubCode;
		this.tollValidityTargetType = tollValidityTargetType;
		this.tollValidityTargetCode = tollValidityTargetCode;
		this.routeName = routeName;
		this.h2h_path_code = h2h_path_code;
		this.amount = amount;
		this.insertTimestamp = insertTimestamp;
		this.isActive = isActive;
		this.deleteTimestamp = deleteTimestamp;
	}

}
