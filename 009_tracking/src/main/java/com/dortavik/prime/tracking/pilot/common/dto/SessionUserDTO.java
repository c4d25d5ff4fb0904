/*
 * Holds a signed-in user's identity, permissions and location access for one session, with a plain
 * getter and setter for each field. The access list can grow in two ways: addAccessLocation
 * appends one value as given, while addAccessLocationCsv merges comma-separated values, drops
 * duplicates and re-sorts. The setters store the collections passed in without copying them, and
 * the fields are package-private.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SessionUserDTO {

    String ssoUserName;
    Long userId;
    String email;
    String mobile;
    String firstName;
    String lastName;
    String employeeEode;
    List<String> groupIds;
    List<String> authorities;
    String clientId;
    Set<String> scope;
    String defaultLocation;
    List<String> accessLocations;
    Map<String, String> appProperties;
    /**
     * Primitive, so it is false until setAuthenticated is called.
     */
    boolean authenticated;

    /**
     * Ignores null and creates the list on first use, but does not check for duplicates or
     * re-sort, so calling it after addAccessLocationCsv can leave the list unsorted or with
     * repeats.
     */
    public void addAccessLocation(String loc) {
        if (loc == null) {
            return;
        }
        if (accessLocations == null) {
            accessLocations = new ArrayList<>();
        }
        accessLocations.add(loc);
    }

    /**
     * Merges comma-separated codes into the list: for example, existing [B, A] plus "A,C" becomes
     * the set {A, B, C}, written back as [A, B, C]. Parts are not trimmed, so " C" stays distinct
     * from "C", and an empty string adds one empty entry.
     */
    public void addAccessLocationCsv(String loc) {
        if (loc == null) {
            return;
        }
        if (accessLocations == null) {
            accessLocations = new ArrayList<>();
        }
        Set<String> unique = new HashSet<>(accessLocations);
        unique.addAll(Arrays.asList(loc.split(",")));
        // Clears and refills the same list instead of replacing it, so a list set through
        // setAccessLocations must support clear and addAll, and every holder of that reference
        // sees the merged result.
        accessLocations.clear();
        accessLocations.addAll(unique);
        // Sorting restores a predictable order after the HashSet round trip, whose iteration order
        // is not defined.
        Collections.sort(accessLocations);
    }

    public void setSsoUserName(final String ssoUserName) {
        this.ssoUserName = ssoUserName;
    }

    public void setUserId(final Long userId) {
        this.userId = userId;
    }

    public void setEmail(final String email) {
        this.email = email;
    }

    public void setMobile(final String mobile) {
        this.mobile = mobile;
    }

    public void setFirstName(final String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(final String lastName) {
        this.lastName = lastName;
    }

    public void setEmployeeEode(final String employeeEode) {
        this.employeeEode = employeeEode;
    }

    public void setGroupIds(final List<String> groupIds) {
        this.groupIds = groupIds;
    }

    public void setAuthorities(final List<String> authorities) {
        this.authorities = authorities;
    }

    public void setClientId(final String clientId) {
        this.clientId = clientId;
    }

    public void setScope(final Set<String> scope) {
        this.scope = scope;
    }

    public void setDefaultLocation(final String defaultLocation) {
        this.defaultLocation = defaultLocation;
    }

    public void setAccessLocations(final List<String> accessLocations) {
        this.accessLocations = accessLocations;
    }

    public void setAppProperties(final Map<String, String> appProperties) {
        this.appProperties = appProperties;
    }

    public void setAuthenticated(final boolean authenticated) {
        this.authenticated = authenticated;
    }

    public String getSsoUserName() {
        return this.ssoUserName;
    }

    public Long getUserId() {
        return this.userId;
    }

    public String getEmail() {
        return this.email;
    }

    public String getMobile() {
        return this.mobile;
    }

    public String getFirstName() {
        return this.firstName;
    }

    public String getLastName() {
        return this.lastName;
    }

    public String getEmployeeEode() {
        return this.employeeEode;
    }

    public List<String> getGroupIds() {
        return this.groupIds;
    }

    public List<String> getAuthorities() {
        return this.authorities;
    }

    public String getClientId() {
        return this.clientId;
    }

    public Set<String> getScope() {
        return this.scope;
    }

    public String getDefaultLocation() {
        return this.defaultLocation;
    }

    public List<String> getAccessLocations() {
        return this.accessLocations;
    }

    public Map<String, String> getAppProperties() {
        return this.appProperties;
    }

    public boolean isAuthenticated() {
        return this.authenticated;
    }
}
