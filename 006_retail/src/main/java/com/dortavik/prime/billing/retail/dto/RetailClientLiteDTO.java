/*
 * Holds a compact retail client identity made of its retail client code, CMS client code and legal
 * entity name.
 */
package com.dortavik.prime.billing.retail.dto;

import java.beans.ConstructorProperties;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"retailClientCode", "cmsClientCode", "legalEntityName"})))
@NoArgsConstructor
@Builder
public class RetailClientLiteDTO {
  private String retailClientCode;
  private String cmsClientCode;
  private String legalEntityName;
}
