/*
 * Serializable key value identified by its id and rev pair.
 */
package com.dortavik.prime.tracking.pilot.common.pojo;

import java.io.Serializable;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class AuditEmbeddedKey implements Serializable {
    private static final long serialVersionUID = 1654060144773L;

    private Long id;

    private Long rev;

    public AuditEmbeddedKey() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AuditEmbeddedKey)) return false;
        AuditEmbeddedKey that = (AuditEmbeddedKey) o;
        // Objects.equals treats two nulls as equal, so keys with both fields unset are equal;
        // hashCode hashes the same two fields so equal keys hash alike.
        return Objects.equals(getId(), that.getId()) &&
                Objects.equals(getRev(), that.getRev());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), getRev());
    }
}
