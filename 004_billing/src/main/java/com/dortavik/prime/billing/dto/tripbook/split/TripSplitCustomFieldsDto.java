/*
 * Holds one custom field of a client's trip split setup (client code, field name, NUMBER or TEXT
 * type and a split basis flag) and checks a whole list of them against one client. The static
 * validator first counts the split basis fields, then walks the list in order and throws
 * PrimeBillingException at the first entry that breaks a rule. The error message therefore names
 * the first bad entry only. A set built during the walk carries the names already seen, to catch
 * repeats.
 */
package com.dortavik.prime.billing.dto.tripbook.split;

import com.dortavik.prime.billing.enums.SplitCustomFieldType;
import com.dortavik.prime.billing.exceptions.PrimeBillingException;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class TripSplitCustomFieldsDto {
  /**
   * Allows letters, digits, whitespace and the marks . ( ) | , ; : - & / only, so "Weight (kg)"
   * passes and "Cost_1" fails on the underscore.
   */
  public static final String fieldNameRegex = "^[a-zA-Z0-9.()|,;:\\-&\\/\\s]+$";

  private Long id;
  private String clientCode;
  private String fieldName;
  private SplitCustomFieldType fieldType;
  private Boolean splitBasis;

  /**
   * Returns normally when every rule holds. It throws PrimeBillingException on the first broken
   * rule and changes nothing in the list.
   */
  public static void validateTripSplitCustomFields(
      String clientCode, List<TripSplitCustomFieldsDto> tripSplitCustomFieldsDtos) {

    // A null or empty list is accepted as having no custom fields, so the split basis count below
    // is never demanded of it.
    if (CollectionUtils.isEmpty(tripSplitCustomFieldsDtos)) {
      return;
    }

    // Only an explicit TRUE counts, so for flags TRUE, FALSE and null the count is 1. That list
    // passes here and then fails at the null check inside the loop.
    long splitBasisFieldCount =
        tripSplitCustomFieldsDtos.stream()
            .filter(tscfd -> Boolean.TRUE.equals(tscfd.getSplitBasis()))
            .count();

    if (splitBasisFieldCount != 1) {
      throw new PrimeBillingException("Number of split basis fields has to be one.");
    }

    // Names seen so far. Matching is exact and case-sensitive, so "Weight" and "weight" are both
    // accepted.
    Set<String> fieldNameSet = new HashSet<>();

    tripSplitCustomFieldsDtos.forEach(
        tscfd -> {
          if (StringUtils.isEmpty(tscfd.getFieldName())) {
            throw new PrimeBillingException("Field name is empty");
          }
          if (!Pattern.compile(fieldNameRegex).matcher(tscfd.getFieldName()).matches()) {
            throw new PrimeBillingException(
                "Invalid Field name[" + tscfd.getFieldName() + "] sent in request.");
          }
          if (StringUtils.isEmpty(tscfd.getClientCode())) {
            throw new PrimeBillingException(
                "Client code is empty for field [" + tscfd.getFieldName() + "]");
          }
          // Every entry must carry the same client code as the one passed in, compared exactly.
          if (!clientCode.equals(tscfd.getClientCode())) {
            throw new PrimeBillingException(
                "Client code is different for field [" + tscfd.getFieldName() + "]");
          }
          if (tscfd.getFieldType() == null) {
            throw new PrimeBillingException(
                "Field type is null for field [" + tscfd.getFieldName() + "]");
          }
          if (tscfd.getSplitBasis() == null) {
            throw new PrimeBillingException(
                "Split basis is null for field [" + tscfd.getFieldName() + "]");
          }
          // The single split basis field must be NUMBER, while the other fields may be either
          // type.
          if (Boolean.TRUE.equals(tscfd.getSplitBasis())
              && !SplitCustomFieldType.NUMBER.equals(tscfd.getFieldType())) {
            throw new PrimeBillingException("Field type of split basis has to be NUMBER");
          }
          // The field is checked against names already seen before its own is added, so a second
          // copy fails even when the two entries differ in type or flag.
          if (fieldNameSet.contains(tscfd.getFieldName())) {
            throw new PrimeBillingException(
                "Duplicate field [" + tscfd.getFieldName() + "] in trip split custom fields.");
          }
          fieldNameSet.add(tscfd.getFieldName());
        });
  }
}
