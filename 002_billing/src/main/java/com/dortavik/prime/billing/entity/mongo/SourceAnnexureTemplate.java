/*
 * Maps a Mongo document in the source_annexure_template collection that holds only an id and a
 * list of AnnexureColumn entries stored under the columns field.
 */
package com.dortavik.prime.billing.entity.mongo;

import com.dortavik.prime.billing.dto.AnnexureColumn;

import java.util.List;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

@Document(collection = "source_annexure_template")
public class SourceAnnexureTemplate {

  @Id
  private String id;

  @Field(value = "columns")
  private List<AnnexureColumn> columns;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  /**
   * Returns the stored list itself, so changes made to it alter this object.
   */
  public List<AnnexureColumn> getColumns() {
    return columns;
  }

  public void setColumns(List<AnnexureColumn> columns) {
    this.columns = columns;
  }
}
