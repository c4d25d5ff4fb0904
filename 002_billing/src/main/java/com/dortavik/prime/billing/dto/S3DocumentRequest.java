package com.dortavik.prime.billing.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Request parameters naming one S3 object: its bucket and key.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class S3DocumentRequest {

  private String bucketName;
  private String key;
}
