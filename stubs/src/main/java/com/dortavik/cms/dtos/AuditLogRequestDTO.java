// Stand-in for the maker's CMS (contract management) library: one audit log entry of an entity change, as sent to the audit topic (only the members this project calls).
package com.dortavik.cms.dtos;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AuditLogRequestDTO {
  private String appId;
  private String assetClass;
  private String assetId;
  private String ownerAssetId;
  private int[] assetDirtyProperties;
  private String[] assetDirtyPropertyDatatypes;
  private Object[] assetNewState;
  private Object[] assetOldState;
  private String[] assetPropertyNames;
  private Long createdAt;
  private String createdBy;
}
