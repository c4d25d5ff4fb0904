/*
 * Holds one change-log record: its ids, a total change, a consumer id, a creation time, and two
 * lists of individual changes. Each list can be set directly or from a JSON array string. The
 * string setters parse with a new ObjectMapper, which picks up the custom deserializers named by
 * @JsonDeserialize on the nested classes. Property entries keep their old and new values as text,
 * while billing component entries turn them into BigDecimal. Any parse failure is rethrown as
 * PrimeBillingException.
 */
package com.dortavik.prime.billing.dto;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.dortavik.prime.billing.enums.ChangeLog.FieldCategory;
import com.dortavik.prime.billing.exceptions.PrimeBillingException;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.springframework.util.StringUtils;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ChangeLogDTO {

    private Long id;

    private Long tripBookId;

    private String journeyId;

    private List<PropertyChangeLog> propertyChangeLogs;

    private List<BillingComponentChangeLog> billingComponentChangeLogs;

    private BigDecimal totalChange;

    private String consumerId;

    private Long createdAt;

    /**
     * The List overloads store the given list as is. The String overloads of the same name parse
     * JSON instead, so the argument type decides which one runs.
     */
    public void setBillingComponentChangeLogs(List<BillingComponentChangeLog> billingComponentChangeLog) {
        this.billingComponentChangeLogs = billingComponentChangeLog;
    }

    public void setPropertyChangeLogs(List<PropertyChangeLog> propertyChangeLog) {
        this.propertyChangeLogs = propertyChangeLog;
    }

    // Parses a JSON array of billing component changes; an empty string yields an empty list.
    public void setBillingComponentChangeLogs(String changeLogs) {
        List<BillingComponentChangeLog> list = new ArrayList<BillingComponentChangeLog>();
        // StringUtils.isEmpty also treats null as empty, so a null string gives an empty,
        // modifiable ArrayList rather than a null field.
        if (!StringUtils.isEmpty(changeLogs)) {
            ObjectMapper objectMapper = new ObjectMapper();
            try {
                list = objectMapper.readValue(changeLogs, new TypeReference<List<BillingComponentChangeLog>>() {
                });
            } catch (Exception e) {
                // Malformed JSON, an unknown enum name or a non-numeric amount rejected inside the
                // nested deserializers all end up here as the same exception with a fixed message.
                throw new PrimeBillingException("Unable to parse billing component change log");
            }
        }
        this.billingComponentChangeLogs = list;
    }

    // Parses a JSON array of property changes; an empty string yields an empty list.
    public void setPropertyChangeLogs(String propertyChangeLogs) {
        List<PropertyChangeLog> list = new ArrayList<PropertyChangeLog>();
        if (!StringUtils.isEmpty(propertyChangeLogs)) {
            ObjectMapper objectMapper = new ObjectMapper();
            try {
                list = objectMapper.readValue(propertyChangeLogs, new TypeReference<List<PropertyChangeLog>>() {
                });
            } catch (Exception e) {
                // The message differs from the billing one, so callers can tell which list failed
                // to parse.
                throw new PrimeBillingException("Unable to parse property component change log");
            }
        }
        this.propertyChangeLogs = list;
    }

    @Getter
    @Setter
    @ToString
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonDeserialize(using = PropertyChangeLogMapper.class)
    public static class PropertyChangeLog {
        private FieldCategory fieldCategory;

        private String oldValue;

        private String newValue;
    }

    public static class PropertyChangeLogMapper extends JsonDeserializer<PropertyChangeLog> {
        @Override
        public PropertyChangeLog deserialize(JsonParser jp, DeserializationContext ctxt)
            throws IOException, JsonProcessingException {
            ObjectCodec oc = jp.getCodec();
            JsonNode node = oc.readTree(jp);
            PropertyChangeLog propertyChangeLog = new PropertyChangeLog();
            // valueOf needs the exact enum constant name, case included. Any other text throws
            // IllegalArgumentException, which the string setter turns into PrimeBillingException.
            propertyChangeLog.setFieldCategory(FieldCategory.valueOf(node.get("fieldCategory").asText()));
            // asText on a JSON null gives the four-letter text "null". For example, {"oldValue":
            // null} stores "null" rather than a Java null.
            propertyChangeLog.setOldValue(node.get("oldValue").asText());
            propertyChangeLog.setNewValue(node.get("newValue").asText());
            return propertyChangeLog;
        }
    }

    /**
     * There is no public or no-arg constructor here. Instances come from the builder, including in
     * the custom deserializer below.
     */
    @Getter
    @Setter
    @ToString
    @Builder
    @AllArgsConstructor(access = AccessLevel.PACKAGE)
    @JsonDeserialize(using = BillingComponentChangeLogMapper.class)
    public static class BillingComponentChangeLog {

        private String fieldName;

        private BigDecimal oldValue;

        private BigDecimal newValue;

        public void setOldValue(BigDecimal oldValue) {
            // Only this setter swaps null for BigDecimal.ZERO. Values passed through the builder
            // or the constructor are stored unchanged.
            this.oldValue = oldValue == null ? BigDecimal.ZERO : oldValue;
        }

        public void setNewValue(BigDecimal newValue) {
            this.newValue = newValue == null ? BigDecimal.ZERO : newValue;
        }
    }

    public static class BillingComponentChangeLogMapper extends JsonDeserializer<BillingComponentChangeLog> {

        @Override
        public BillingComponentChangeLog deserialize(JsonParser jp, DeserializationContext ctxt)
            throws IOException, JsonProcessingException {
            ObjectCodec oc = jp.getCodec();
            JsonNode node = oc.readTree(jp);
            // The builder goes through the all-args constructor, not the zero-defaulting setters.
            // So an empty oldValue or newValue text stays null on the built object.
            return BillingComponentChangeLog.builder()
                .fieldName(node.get("fieldName").asText())
                .oldValue(convertStringToBigDecimal(node.get("oldValue").asText()))
                .newValue(convertStringToBigDecimal(node.get("newValue").asText()))
                .build();
        }
    }

    /**
     * Returns null for null or empty text; otherwise the BigDecimal constructor keeps the written
     * scale, e.g. "12.50" becomes 12.50 with scale 2, and non-numeric text such as "abc" throws
     * NumberFormatException.
     */
    private static BigDecimal convertStringToBigDecimal(String value) {
        if (value != null && !StringUtils.isEmpty(value)) {
            return new BigDecimal(value);
        }
        return null;
    }

}
