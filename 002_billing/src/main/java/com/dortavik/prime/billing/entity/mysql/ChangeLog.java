/*
 * JPA entity recording a change to a journey's trip book: lists of property changes and billing
 * component changes are stored as JSON text columns, next to the total change amount. The
 * list-typed setters write the JSON through CommonUtils. The getters parse it back with a new
 * ObjectMapper on each call, so the stored strings are the only state.
 */
package com.dortavik.prime.billing.entity.mysql;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.finance.entity.mysql.base.BaseAuditableEntity;
import com.dortavik.prime.billing.dto.ChangeLogDTO;
import com.dortavik.prime.billing.exceptions.PrimeBillingException;
import com.dortavik.prime.billing.utils.CommonUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

@Entity
@AllArgsConstructor
@NoArgsConstructor
@Table(name = "change_log")
@Builder
@Setter
@Getter
public class ChangeLog extends BaseAuditableEntity {

  @Column(name = "journey_id")
  private String journeyId;

  @Column(name = "trip_book_id")
  private Long tripBookId;

  /**
   * The length of 1000 is the declared column size for the serialised JSON list.
   */
  @Column(name = "property_change_logs", length = 1000)
  private String propertyChangeLogs;

  @Column(name = "billing_component_change_logs", length = 1000)
  private String billingComponentChangeLogs;

  @Column(name = "total_change")
  private BigDecimal totalChange;

  /**
   * Returns an empty list only when the stored text is null or empty, since both checks must hold.
   * Any other text that fails to parse raises PrimeBillingException.
   */
  public List<ChangeLogDTO.BillingComponentChangeLog> getBillingComponentChangeLogs() {
    List<ChangeLogDTO.BillingComponentChangeLog> logs = new ArrayList<>();
    if (StringUtils.isEmpty(billingComponentChangeLogs) && StringUtils.isBlank(billingComponentChangeLogs)) {
      return logs;
    }
    final ObjectMapper mapper = new ObjectMapper();
    try {
      logs = mapper.readValue(billingComponentChangeLogs,
          new TypeReference<List<ChangeLogDTO.BillingComponentChangeLog>>() {
          });
    } catch (final Exception e) {
      throw new PrimeBillingException("Unable to parse billing component change log");
    }
    return logs;
  }

  /**
   * Named without the trailing s, so Lombok still generates getPropertyChangeLogs, which returns
   * the raw JSON string alongside this parsed view.
   */
  public List<ChangeLogDTO.PropertyChangeLog> getPropertyChangeLog() {
    List<ChangeLogDTO.PropertyChangeLog> logs = new ArrayList<>();
    if (StringUtils.isEmpty(propertyChangeLogs) && StringUtils.isBlank(propertyChangeLogs)) {
      return logs;
    }
    final ObjectMapper mapper = new ObjectMapper();
    try {
      logs = mapper.readValue(propertyChangeLogs,
          new TypeReference<List<ChangeLogDTO.PropertyChangeLog>>() {
          });
    } catch (final Exception e) {
      throw new PrimeBillingException("Unable to parse property component change log");
    }
    return logs;
  }

  /**
   * A null or empty list leaves the stored JSON unchanged rather than clearing it. The builder
   * assigns the String field directly and skips this conversion.
   */
  public void setPropertyChangeLogs(List<ChangeLogDTO.PropertyChangeLog> propertyChangeLogs) {
    if (CollectionUtils.isNotEmpty(propertyChangeLogs)) {
      this.propertyChangeLogs = CommonUtils.generateStringJson(propertyChangeLogs);
    }
  }

  public void setBillingComponentChangeLogs(List<ChangeLogDTO.BillingComponentChangeLog> billingComponentChangeLogs) {
    if (CollectionUtils.isNotEmpty(billingComponentChangeLogs)) {
      this.billingComponentChangeLogs = CommonUtils.generateStringJson(billingComponentChangeLogs);
    }
  }

}
