// Stand-in for the maker's CMS (contract management) library: a client contract (only the members this project calls).
package com.dortavik.cms.dtos;

import com.dortavik.cms.constants.BillingCycle;
import com.dortavik.cms.constants.ServiceType;
import java.util.List;
import lombok.Data;
import org.joda.time.DateTime;

@Data
public class ClientContractDTO {
  private String code;
  private String clientCode;
  private ClientDTO clientDTO;
  private ServiceType serviceType;
  private BillingCycle billingCycle;
  private Integer creditPeriod;
  private DateTime expiryTimestamp;
  private List<ClientContractAttributeDTO> attributes;
}
