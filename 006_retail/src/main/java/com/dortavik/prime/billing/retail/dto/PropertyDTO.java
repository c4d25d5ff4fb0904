/*
 * Generic name/value pair with Lombok accessors and a builder.
 */
package com.dortavik.prime.billing.retail.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@ToString
public class PropertyDTO {
    private String name;
    private String value;
}
