package com.dortavik.prime.billing.entity.mongo;

import com.dortavik.prime.billing.dto.AnnexureColumn;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.springframework.data.annotation.CreatedDate;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

/**
 * An annexure layout made for one client and service type, found by its generated code
 * ("<CLIENT>-<SERVICETYPE>-<n>"). New templates are active; created is set by Mongo auditing.
 */
@Document(collection = "client_annexure_template")
@Getter
@Setter
public class ClientAnnexureTemplate {

  @Id
  private String id;

  @Field(value = "code")
  private String code;

  @Field(value = "name")
  private String name;

  @Field(value = "client_code")
  private String clientCode;

  @Field(value = "service_type")
  private String serviceType;

  @Field(value = "columns")
  private List<AnnexureColumn> columns = new ArrayList<>();

  @Field(value = "is_active")
  private Boolean isActive = Boolean.TRUE;

  @CreatedDate
  @Field(value = "created")
  private Long created;
}
