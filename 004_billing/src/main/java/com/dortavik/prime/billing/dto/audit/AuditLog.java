/*
 * Holds one audit entry: the asset and owning asset changed within an app, the list of ChangeItem
 * changes, and who made them and when.
 */
package com.dortavik.prime.billing.dto.audit;

import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@NoArgsConstructor
@Getter
@Setter
@ToString
@AllArgsConstructor
public class AuditLog {
  private String id;
  private String appId;
  private String ownerAssetId;
  private String assetId;
  private String assetClass;
  private List<ChangeItem> payload;
  private Long createdAt;
  private String createdBy;
  private Long createdById;
}
