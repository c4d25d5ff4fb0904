/*
 * The pilot app's view of a user: identity and contact, photo, licence, GPS protocol, onboarding
 * type, parent hub location and app properties, plus an access token. Lombok's toString leaves out
 * the access token, so printing or logging the object does not show it.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import com.dortavik.prime.tracking.pilot.common.enums.erp.OnBoardingType;


import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(exclude = "accessToken")
@NoArgsConstructor
@AllArgsConstructor
public class UserDTO {

  private Long id;
  private String firstName;
  private String lastName;
  private String empCode;
  private String contactNo;
  private String photoUrl;
  private String licenceNumber;
  private String gpsProtocol;
  private OnBoardingType onBoardingType;
  private LocationDTO parentHub;
  private PilotAppPropertyDTO appProperties;
  /** Token the app sends back on later calls; set on sign-in. */
  private String accessToken;

}
