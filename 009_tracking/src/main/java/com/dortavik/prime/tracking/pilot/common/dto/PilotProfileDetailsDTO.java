/*
 * Holds a pilot's licence number, photo URL, name and list of addresses. Unknown JSON properties
 * are skipped rather than failing the read, and the object can be filled through the no-args
 * constructor and setters or in one named constructor call.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Setter
@Getter
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"licenceNumber", "photoUrl",
    "name", "driverAddressList"})))
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class PilotProfileDetailsDTO {

  String licenceNumber;
  String photoUrl;
  String name;
  List<DriverAddressDto> driverAddressList;

}
