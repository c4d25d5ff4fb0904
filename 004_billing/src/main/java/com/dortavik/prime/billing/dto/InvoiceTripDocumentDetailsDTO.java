/*
 * Locates a journey's document by S3 bucket and key, with trip start and end as Long values;
 * Lombok generates only an all-args constructor.
 */
package com.dortavik.prime.billing.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
public class InvoiceTripDocumentDetailsDTO implements Serializable{

  private String journeyId;
  private Long tripStartDate;
  private Long tripEndDate;
  private String documentName;
  private String s3Bucket;
  private String s3Key;

}
