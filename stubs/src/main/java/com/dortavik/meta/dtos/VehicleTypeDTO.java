// Stand-in for the maker's meta-store library: a vehicle type of the meta-store (only the members this project calls).
package com.dortavik.meta.dtos;

import lombok.Data;

@Data
public class VehicleTypeDTO {
  private String code;
  private String name;
  private Double capacityInTonnes;
}
