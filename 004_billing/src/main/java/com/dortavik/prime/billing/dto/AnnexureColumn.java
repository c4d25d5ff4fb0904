/*
 * Holds one annexure column: a key, display labels and child columns that nest into a tree,
 * created through the Lombok builder or constructors.
 */
package com.dortavik.prime.billing.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class AnnexureColumn implements Serializable {

  private String key;

  private String displayKey;

  private String displayKeyAlias;

  private List<AnnexureColumn> subColumns = new ArrayList<>();

}
