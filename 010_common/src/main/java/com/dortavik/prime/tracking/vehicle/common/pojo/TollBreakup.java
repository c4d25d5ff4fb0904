/*
 * Holds one toll line of a route breakup, copied from a TollExpense row, plus three flags (isPaid,
 * isGivenByPse, isPurchased) that start false and are set afterwards through setters. Equality and
 * hash code depend only on tollExpenseId, so two instances built from the same expense row are
 * equal whatever their amounts or flags. TollExpenseServiceImpl relies on this with List.contains
 * to merge repeated expense rows into one entry.
 */
package com.dortavik.prime.tracking.vehicle.common.pojo;

import com.dortavik.prime.tracking.vehicle.common.enums.ExpenseType;
import com.dortavik.prime.tracking.vehicle.common.enums.TollValidityType;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.TollExpense;

import java.util.Objects;

public class TollBreakup {

  private Long                           tollExpenseId;

  private ExpenseType                    expenseType;

  private Integer                        amount;

  private String                         tollName;

  private boolean                        isPaid                = false;

  private boolean                        isGivenByPse          = false;

  private boolean                        isPurchased           = false;

  private TollValidityType validityType;

  /**
   * Copies id, type, amount and validity from the expense; the toll name comes from the expense's
   * validity target code, and every flag stays false.
   */
  public TollBreakup(TollExpense tollExpense) {
    this.tollExpenseId = tollExpense.getId();
    this.expenseType = tollExpense.getTollType();
    this.amount = tollExpense.getAmount();
    this.validityType = tollExpense.getTollValidity();
    this.tollName = tollExpense.getTollValidityTargetCode();
  }

  /**
   * Compares only tollExpenseId, so two instances whose ids are both null count as equal.
   */
  @Override
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    if (!(object instanceof TollBreakup)) {
      return false;
    }
    TollBreakup tollBreakup = (TollBreakup) object;
    return Objects.equals(this.tollExpenseId, tollBreakup.getTollExpenseId());
  }

  /**
   * Kept consistent with equals by hashing only the id; a null id hashes to 0.
   */
  @Override
  public int hashCode() {
    return Objects.hashCode(tollExpenseId);
  }

  public Long getTollExpenseId() {
    return tollExpenseId;
  }

  public ExpenseType getExpenseType() {
    return expenseType;
  }

  public Integer getAmount() {
    return amount;
  }

  public String getTollName() {
    return tollName;
  }

  public boolean isPaid() {
    return isPaid;
  }

  public boolean isGivenByPSE() {
    return isGivenByPse;
  }

  public boolean isPurchased() {
    return isPurchased;
  }

  public TollValidityType getValidityType() {
    return validityType;
  }

  public void setTollExpenseId(Long tollExpenseId) {
    this.tollExpenseId = tollExpenseId;
  }

  public void setExpenseType(ExpenseType expenseType) {
    this.expenseType = expenseType;
  }

  public void setAmount(Integer amount) {
    this.amount = amount;
  }

  public void setTollName(String tollName) {
    this.tollName = tollName;
  }

  public void setPaid(boolean isPaid) {
    this.isPaid = isPaid;
  }

  public void setGivenByPSE(boolean isGivenByPse) {
    this.isGivenByPse = isGivenByPse;
  }

  public void setPurchased(boolean isPurchased) {
    this.isPurchased = isPurchased;
  }

  public void setValidityType(TollValidityType validityType) {
    this.validityType = validityType;
  }

  /**
   * Leaves every reference field null and every flag false.
   */
  public TollBreakup() {
    super();
  }

}
