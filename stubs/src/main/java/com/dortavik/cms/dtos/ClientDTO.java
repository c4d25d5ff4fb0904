// Stand-in for the maker's CMS (contract management) library: a client and its addresses (only the members this project calls).
package com.dortavik.cms.dtos;

import com.dortavik.cms.enums.GSTStatus;
import lombok.Data;

@Data
public class ClientDTO {
  private String code;
  private String name;
  private String parentCode;
  private String managerName;
  private String managerEmail;

  @Data
  public static class ClientAddressDTO {
    private String pan;
    private GSTStatus gstApplicable;
  }
}
