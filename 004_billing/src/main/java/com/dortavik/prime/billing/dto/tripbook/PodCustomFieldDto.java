/*
 * Carries one custom field's name, value, input type, fixed value and dropdown options, with
 * Lombok generating accessors, toString and a builder.
 */
package com.dortavik.prime.billing.dto.tripbook;

import com.dortavik.prime.billing.enums.CustomFieldInputType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Constructor parameters follow field declaration order, so reordering fields silently reorders
 * its arguments.
 */
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@ToString
@Builder
public class PodCustomFieldDto {

    private Long id;
    private String fieldName;
    private String fieldValue;
    private CustomFieldInputType inputType;
    private String fixedValue;
    private List<String> dropdownOptions;
}
