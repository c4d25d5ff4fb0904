/*
 * Carries one changed field as strings, with its name, old and new values, a type label and a map
 * of extra entries.
 */
package com.dortavik.prime.billing.dto.audit;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@Getter
@NoArgsConstructor
@Setter
public class ChangeItem {
  private String fieldName;
  private String oldValue;
  private String newValue;
  private String datatype;
  private Map<String, Object> additional;
}
