/*
 * JPA entity for the Client table, with a unique code, a name, a business owner and an optional
 * CMS code. It also offers derived views: an industrial flag, a ClientBusinessType mapped from the
 * business owner id, and a display code. The @JsonIgnore methods keep the flag and the type out of
 * Jackson output.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dortavik.prime.tracking.common.enums.vehicle.ClientBusinessType;
import com.dortavik.prime.tracking.pilot.common.enums.ClientType;
import com.dortavik.prime.tracking.pilot.common.enums.CommodityNature;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
@Table(name = "Client")
public class Client {

  /**
   * No generator is declared, so the caller must set the id before persisting.
   */
  @Id
  private Integer id;

  @Column(unique = true)
  private String code;

  @Column(name = "clientname")
  private String clientName;

  @Column(name = "business_owner")
  private String businessOwner;

  @Column(name = "client_type")
  @Enumerated(EnumType.STRING)
  private ClientType clientType;

  @Column(name = "business_owner_id")
  private Long businessOwnerId;

  @Column(name = "commodity_nature")
  @Enumerated(EnumType.STRING)
  CommodityNature commodityNature;

  @Column(name = "cms_client_code")
  private String cmsClientCode;

  @Column(name = "category")
  private String category;

  @Column(name = "is_active")
  private Boolean isActive;

  // Business owner id 3 marks an industrial client.
  @JsonIgnore
  public boolean isIndustrial() {
    // The null check comes first, so a missing owner id gives false instead of failing on
    // unboxing.
    return this.businessOwnerId != null && this.businessOwnerId.longValue() == 3L;
  }

  @JsonIgnore
  public ClientBusinessType getClientBusinessType() {
    return ClientBusinessType.getClientBusinessTypeFromBusinessOwnerId(this.businessOwnerId);
  }

  // Prefers the CMS code, appending the own code in brackets when it differs.
  public String getDisplayClientCode() {
    // For example, CMS code "ABC" with code "X1" gives "ABC (X1)", and matching codes give just
    // "ABC". With no CMS code the own code is returned, even when it is null.
    String tempCode = "";
    if (null != cmsClientCode) {
      tempCode = cmsClientCode;
      if (null != this.code && !cmsClientCode.equals(this.getCode())) {
        tempCode = tempCode + " (" + this.code + ")";
      }
    } else {
      tempCode = code;
    }
    return tempCode;
  }
}
