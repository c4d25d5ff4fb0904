/*
 * Input for document actions, naming the journey, the client warehouse type and a one-way contract
 * route code on top of the inherited pilot id and language.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.actions.dto;

import com.dortavik.prime.tracking.pilot.common.enums.translation.SupportedLanguage;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.ClientWarehouseType;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The Lombok constructor covers just the three fields here and leaves pilotId and language null;
 * the five-argument constructor sets them through super.
 */
@AllArgsConstructor
@ToString
public class DocumentActionInputData extends ActionBaseDto {

  @Getter
  @Setter
  private Long journeyId;

  @Getter
  @Setter
  private ClientWarehouseType clientWarehouseType;

  @Getter
  @Setter
  private String oneWayContractRouteCode;

  public DocumentActionInputData(Long pilotId, Long journeyId,
                                 ClientWarehouseType clientWarehouseType,
                                 String oneWayContractRouteCode,
                                 SupportedLanguage language) {
    super(pilotId, language);
    this.journeyId = journeyId;
    this.clientWarehouseType = clientWarehouseType;
    this.oneWayContractRouteCode = oneWayContractRouteCode;
  }
}
