/*
 * Holds the identity and access data of the current caller in a per-thread instance. current()
 * creates an empty instance the first time a thread asks, and clear() removes it so the next task
 * on a reused thread does not inherit this user. The copy constructor builds a separate instance
 * whose role set, group set and attribute map are new collections. setSystemUser marks the current
 * thread's context as the system user with a trigger source, and getHistoryTriggerSourceFromBase
 * is the public way to read that source back.
 */
package com.dortavik.prime.tracking.pilot.common.context;

import com.dortavik.prime.tracking.pilot.common.util.Constants;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.springframework.util.CollectionUtils;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class CommonUserContext {

  private static ThreadLocal<CommonUserContext> context = new ThreadLocal<>();


  private Long userId;

  private String username;

  private String token;

  private String email;

  private String firstName;

  private String lastName;

  private String contactNumber;

  /**
   * Initialised here so the no-argument and copy constructors start with empty, non-null
   * collections; the all-arguments constructor replaces them with whatever it is given.
   */
  private Set<String> accessRoleSet = new HashSet<>();

  private Set<String> accessGroupSet = new HashSet<>();

  private Map<String, String> attributes = new HashMap<>();

  private String vendorCode;

  private String ssoAuthToken;

  private String locationCode;

  private String user;

  private String source;

  /**
   * The getter is private, so code outside this class reads the value through
   * getHistoryTriggerSourceFromBase, while the class-level setter stays public.
   */
  @Getter(AccessLevel.PRIVATE)
  private String historyTriggerSource;


  /**
   * The source must not be null. Null or empty collections in it are skipped through
   * CollectionUtils.isEmpty, leaving this copy's empty ones in place. String fields are shared by
   * reference.
   */
  public CommonUserContext(CommonUserContext source){
    userId = source.getUserId();
    username = source.getUsername();
    token = source.getToken();
    email = source.getEmail();
    firstName = source.getFirstName();
    lastName = source.getLastName();
    contactNumber = source.getContactNumber();
    if(!CollectionUtils.isEmpty(source.getAccessRoleSet())){
      accessRoleSet.addAll(source.getAccessRoleSet());
    }
    if(!CollectionUtils.isEmpty(source.getAccessGroupSet())) {
      accessGroupSet.addAll(source.getAccessGroupSet());
    }
    if(!CollectionUtils.isEmpty(source.getAttributes())) {
      attributes.putAll(source.getAttributes());
    }
    ssoAuthToken = source.getSsoAuthToken();
    vendorCode = source.getVendorCode();
    locationCode = source.getLocationCode();
    user = source.getUser();
    historyTriggerSource = source.historyTriggerSource;
    this.source = source.getSource();
  }

  public static CommonUserContext current() {
    if (context.get() != null) {
      return context.get();
    }
    synchronized (CommonUserContext.class) {
      if (context.get() != null) {
        return context.get();
      }

      CommonUserContext uc = new CommonUserContext();
      context.set(uc);
      return context.get();
    }
  }

  /**
   * Call this at the end of each request or job; otherwise a pooled thread keeps the previous
   * caller's identity.
   */
  public static void clear() {
    if (context != null) {
      context.remove();
    }
  }

  /**
   * Both calls go through current(), so they update the same instance for this thread and create
   * it first if none exists.
   */
  protected static void setSystemUser(String triggerSource){
    CommonUserContext.current().setUserId(Constants.SYSTEM_USER);
    CommonUserContext.current().setHistoryTriggerSource(triggerSource);
  }

  public static String getHistoryTriggerSourceFromBase(){
   return CommonUserContext.current().historyTriggerSource;
  }

}
