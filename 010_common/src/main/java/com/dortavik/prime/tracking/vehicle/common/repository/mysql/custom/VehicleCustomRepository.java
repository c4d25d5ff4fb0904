/*
 * Reads a vehicle's fuel sensor status with a native query bound to the vehicle number.
 */
package com.dortavik.prime.tracking.vehicle.common.repository.mysql.custom;

import java.util.List;

import javax.persistence.EntityManager;

import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Repository
public class VehicleCustomRepository {

	@Autowired
	EntityManager entityManager;

	@Transactional
	public String getVehicleFuelSensorStatus(String vehicleNumber) {
		String queryString = "select fuel_sensor_status from vehicle where vehicle_number = :vehicleNumber";
		SQLQuery sqlQuery = ((Session) entityManager.getDelegate()).createSQLQuery(queryString);
		sqlQuery.setParameter("vehicleNumber", vehicleNumber);
		List<String> statusList = sqlQuery.list();

		// Returns the first row's status. A null result means either that no vehicle row matched
		// or that the first matching row holds a null status.
		if (!CollectionUtils.isEmpty(statusList)) {
			return statusList.get(0);
		}
		return null;
	}
}
