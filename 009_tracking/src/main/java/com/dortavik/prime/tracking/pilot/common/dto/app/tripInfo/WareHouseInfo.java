/*
 * Warehouse details parameterised by T: the client warehouse type, a list of contact numbers, and
 * an info list whose element type the caller chooses.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app.tripInfo;

import com.dortavik.prime.tracking.pilot.common.enums.vehicle.ClientWarehouseType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class WareHouseInfo<T> {

  private ClientWarehouseType clientWarehouseType;

  private List<String> contactNumbers;

  private List<T> infoList;

}
