/*
 * Groups a list of NearbyContentDTO entries together with a view type, a content keyword, a policy
 * id, a benefit id and a title.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import com.dortavik.prime.tracking.pilot.common.enums.engagement.ContentKeyword;
import com.dortavik.prime.tracking.pilot.common.enums.engagement.ViewType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class NearbyContentListDTO {

  ViewType viewType;

  ContentKeyword keyword;

  Long policyId;

  Long benefitId;

  String title;

  /**
   * Entries made with the HealthPolicyHospitals constructor have a null distanceInKms until it is
   * set.
   */
  List<NearbyContentDTO> list;
}
