/*
 * Mutable data holder for one route analysis row. It holds a lhtId, a client, four sequence
 * strings, and old and new KM values.
 */
package com.dortavik.prime.tracking.vehicle.common.service.impl;

/**
 * Fields are public and also exposed through getters and setters, so both paths read and write the
 * same state.
 */
public class DynamicRouteAnalysisRecord1 {
    public Long lhtId;
    public String client;
    public String hubSeq;
    public String cwhSeq;
    public String oldVntSeq;
    public String newVntSeq;
    /**
     * The primitive long fields default to 0 when unset, while the boxed lhtId defaults to null.
     */
    public long oldKM;
    public long newKM;

    public Long getLhtId() {
        return lhtId;
    }

    public String getClient() {
        return client;
    }

    public String getHubSeq() {
        return hubSeq;
    }

    public String getCwhSeq() {
        return cwhSeq;
    }

    public String getOldVntSeq() {
        return oldVntSeq;
    }

    public String getNewVntSeq() {
        return newVntSeq;
    }

    public long getOldKM() {
        return oldKM;
    }

    public long getNewKM() {
        return newKM;
    }

    public void setLhtId(Long lhtId) {
        this.lhtId = lhtId;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public void setHubSeq(String hubSeq) {
        this.hubSeq = hubSeq;
    }

    public void setCwhSeq(String cwhSeq) {
        this.cwhSeq = cwhSeq;
    }

    public void setOldVntSeq(String oldVntSeq) {
        this.oldVntSeq = oldVntSeq;
    }

    public void setNewVntSeq(String newVntSeq) {
        this.newVntSeq = newVntSeq;
    }

    public void setOldKM(long oldKM) {
        this.oldKM = oldKM;
    }

    public void setNewKM(long newKM) {
        this.newKM = newKM;
    }
}
