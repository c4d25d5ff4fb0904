/*
 * Carries an annexure template: its column tree, name, code, client code and service type, with
 * type preset to the ANNEXURE template name.
 */
package com.dortavik.prime.billing.dto;

import com.dortavik.prime.billing.enums.TemplateType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AnnexureDTO implements Serializable {

  private List<AnnexureColumn> columns = new ArrayList<>();

  /**
   * Lombok names this accessor pair isCustom() and setCustom(), not getIsCustom().
   */
  private boolean isCustom = false;

  private String name;

  private String code;

  private String clientCode;

  private String serviceType;

  private Long created;

  private String type = TemplateType.ANNEXURE.name();

}
