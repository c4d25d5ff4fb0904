/*
 * JPA entity for rows of the Client table: id, unique code, name, business owner and two enum
 * classifications saved by constant name. Fields are exposed through plain accessors without
 * validation.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import com.dortavik.prime.tracking.pilot.common.enums.CommodityNature;
import com.dortavik.prime.tracking.vehicle.common.enums.ClientType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "Client")
public class Client {

  /**
   * There is no generated value, so the caller must assign the id before persisting.
   */
  @Id
  private Integer  id;

  /**
   * When the schema carries this constraint, a duplicate code fails at flush.
   */
  @Column(unique = true)
  private String code;

  @Column(name = "clientname")
  private String clientName;

  @Column(name = "business_owner")
  private String businessOwner;

  /**
   * Stored as the constant name, such as 'DRY', so renaming a constant stops stored rows from
   * loading.
   */
  @Column(name = "client_type")
  @Enumerated(EnumType.STRING)
  private ClientType clientType;

  @Column(name = "commodity_nature")
  @Enumerated(EnumType.STRING)
  CommodityNature commodityNature;

  public CommodityNature getCommodityNature() {
    return commodityNature;
  }

  public Integer getId() {
    return id;
  }

  public String getCode() {
    return code;
  }

  public String getClientName() {
    return clientName;
  }

  public String getBusinessOwner() {
    return businessOwner;
  }

  public ClientType getClientType() {
    return clientType;
  }

  public void setCommodityNature(CommodityNature commodityNature) {
    this.commodityNature = commodityNature;
  }

  public void setId(Integer id) {
    this.id = id;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public void setClientName(String clientName) {
    this.clientName = clientName;
  }

  public void setBusinessOwner(String businessOwner) {
    this.businessOwner = businessOwner;
  }

  public void setClientType(ClientType clientType) {
    this.clientType = clientType;
  }
}
