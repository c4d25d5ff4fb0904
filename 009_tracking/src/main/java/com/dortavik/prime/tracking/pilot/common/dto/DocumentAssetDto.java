/*
 * Holds one document record with its id, name, URL, expiry value and active flag, and derives an
 * AssetType from the name. Lombok generates the builder, both constructors, getters and setters.
 * getDocumentType sits beside those getters and is computed on each call, not stored. A name that
 * matches none of the ten checked types resolves to GOI.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import static com.dortavik.prime.tracking.pilot.common.enums.pilot.AssetType.FITNESS_CERTIFICATE;
import static com.dortavik.prime.tracking.pilot.common.enums.pilot.AssetType.INSURANCE;
import static com.dortavik.prime.tracking.pilot.common.enums.pilot.AssetType.MOTOR_VEHICLE_TAX;
import static com.dortavik.prime.tracking.pilot.common.enums.pilot.AssetType.NP;
import static com.dortavik.prime.tracking.pilot.common.enums.pilot.AssetType.NPA;
import static com.dortavik.prime.tracking.pilot.common.enums.pilot.AssetType.NPB;
import static com.dortavik.prime.tracking.pilot.common.enums.pilot.AssetType.NPS;
import static com.dortavik.prime.tracking.pilot.common.enums.pilot.AssetType.PUC;
import static com.dortavik.prime.tracking.pilot.common.enums.pilot.AssetType.RC;
import static com.dortavik.prime.tracking.pilot.common.enums.pilot.AssetType.RCS;

import com.dortavik.prime.tracking.pilot.common.enums.pilot.AssetType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class DocumentAssetDto {

  /**
   * Fields are package-private, so they are reached directly inside the package or through the
   * Lombok accessors. For the Boolean wrapper isActive, Lombok names the accessors getIsActive and
   * setIsActive.
   */
  Long documentId;
  String documentName;
  String documentUrl;
  Long expiryUpto;
  Boolean isActive;

  // Maps the document name to its asset type; unknown or missing names fall back to GOI.
  public AssetType getDocumentType(){
    // A null name skips every comparison and goes straight to the GOI fallback, so equals is never
    // called on null.
    if(null != documentName){
      // Matching uses exact, case-sensitive String.equals against each type's getName(), checked
      // in this order, and the first match returns. A name that differs from a type's name only in
      // case or surrounding spaces falls through to GOI.
      if (documentName.equals(RC.getName())) {
        return RC;
      }
      if (documentName.equals(RCS.getName())) {
        return RCS;
      }
      if (documentName.equals(NP.getName())) {
        return NP;
      }
      if (documentName.equals(NPA.getName())) {
        return NPA;
      }
      if (documentName.equals(NPB.getName())) {
        return NPB;
      }
      if (documentName.equals(NPS.getName())) {
        return NPS;
      }
      if (documentName.equals(INSURANCE.getName())) {
        return INSURANCE;
      }
      if (documentName.equals(PUC.getName())) {
        return PUC;
      }
      if (documentName.equals(MOTOR_VEHICLE_TAX.getName())) {
        return MOTOR_VEHICLE_TAX;
      }
      if (documentName.equals(FITNESS_CERTIFICATE.getName())) {
        return FITNESS_CERTIFICATE;
      }
    }
    // GOI is also what a non-null name gets when it equals none of the ten listed names.
    return AssetType.GOI;
  }
}
