/*
 * Carries editable values for one CWH code: proof-of-delivery check-in and check-out times, a
 * manual detention charge, a loading and unloading charge, and three quantities. Accessors are
 * written out by hand, while Lombok adds the empty constructor, the all-fields constructor and
 * toString. No equals or hashCode is declared, so two instances compare by identity.
 */
package com.dortavik.prime.billing.dto;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.ToString;
import org.joda.time.DateTime;

/**
 * The all-fields constructor takes its arguments in field declaration order, so reordering the
 * three Double fields or the two DateTime fields would silently swap values at existing call
 * sites.
 */
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class CwhEditableFieldsDto {
  private String cwhCode;
  private DateTime podCheckInTime;
  private DateTime podCheckOutTime;
  private BigDecimal manualDetentionCharges;
  private BigDecimal loadingUnloadingCharges;
  /**
   * The quantities are boxed Double, so an unset value is null rather than zero, and unboxing it
   * into a double throws NullPointerException.
   */
  private Double loadingUomQuantity;
  private Double unloadingUomQuantity;
  private Double tpLoadingUnloadingUomQuantity;

  public String getCwhCode() {
    return cwhCode;
  }

  public DateTime getPodCheckInTime() {
    return podCheckInTime;
  }

  public DateTime getPodCheckOutTime() {
    return podCheckOutTime;
  }

  public BigDecimal getManualDetentionCharges() {
    return manualDetentionCharges;
  }

  public Double getLoadingUomQuantity() {
    return loadingUomQuantity;
  }

  public Double getUnloadingUomQuantity() {
    return unloadingUomQuantity;
  }

  public Double getTpLoadingUnloadingUomQuantity() {
    return tpLoadingUnloadingUomQuantity;
  }

  public BigDecimal getLoadingUnloadingCharges() {
    return loadingUnloadingCharges;
  }

  public void setLoadingUnloadingCharges(BigDecimal loadingUnloadingCharges) {
    this.loadingUnloadingCharges = loadingUnloadingCharges;
  }

  public void setCwhCode(String cwhCode) {
    this.cwhCode = cwhCode;
  }

  public void setPodCheckInTime(DateTime podCheckInTime) {
    this.podCheckInTime = podCheckInTime;
  }

  public void setPodCheckOutTime(DateTime podCheckOutTime) {
    this.podCheckOutTime = podCheckOutTime;
  }

  public void setManualDetentionCharges(BigDecimal manualDetentionCharges) {
    this.manualDetentionCharges = manualDetentionCharges;
  }

  public void setLoadingUomQuantity(Double loadingUomQuantity) {
    this.loadingUomQuantity = loadingUomQuantity;
  }

  public void setUnloadingUomQuantity(Double unloadingUomQuantity) {
    this.unloadingUomQuantity = unloadingUomQuantity;
  }

  public void setTpLoadingUnloadingUomQuantity(Double tpLoadingUnloadingUomQuantity) {
    this.tpLoadingUnloadingUomQuantity = tpLoadingUnloadingUomQuantity;
  }
}
