/*
 * Maps one data-capture template stored in the pod_data_capture_template Mongo collection, holding
 * its names, input and data types, selectable options and nested child components. Child
 * components embed inside the template document and may hold their own children, so one template
 * is a tree of any depth.
 */
package com.dortavik.prime.billing.entity.mongo;

import com.dortavik.prime.billing.enums.DataType;
import com.dortavik.prime.billing.enums.InputType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

@Document(collection = "pod_data_capture_template")
@Setter
@Getter
public class PodDataCaptureTemplate {
  @Id
  private String id;

  @Field("display_name")
  private String displayName;

  @Field("name")
  private String name;

  @Field("input_type")
  private InputType inputType;

  @Field("data_type")
  private DataType dataType;

  /**
   * Starts as an empty list, so a template built with the default constructor has non-null options
   * until a setter replaces them.
   */
  @Field("options")
  private List<Option> options = new ArrayList<>();

  @Field("child_components")
  private List<ChildComponent> childComponents = new ArrayList<>();

  @Field("is_active")
  private Boolean isActive;

  @Getter
  @Setter
  @Builder
  public static class Option implements Serializable {
    private String displayName;
    private String value;
  }

  @Getter
  @Setter
  @Builder
  public static class ChildComponent implements Serializable {
    private String displayName;
    private String name;
    private InputType inputType;
    private DataType dataType;
    /**
     * Without Builder.Default the builder would leave this list null whenever options are not
     * given; with it an unset builder field gets the empty list.
     */
    @Builder.Default
    private List<Option> options = new ArrayList<>();
    @Builder.Default
    private List<ChildComponent> childComponents = new ArrayList<>();
    private Boolean isActive;
  }
}
