// Stand-in for the maker's finance library: the signed-in user and business of the current thread (only the members this project calls).
package com.dortavik.finance.context;

import com.dortavik.finance.enums.BusinessContext;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import lombok.Getter;
import lombok.Setter;

/**
 * One context per thread: current() makes it on first use, clear() drops it at the end of a
 * request or task.
 */
@Getter
@Setter
public class UserContext {

  private static final ThreadLocal<UserContext> CONTEXT = ThreadLocal.withInitial(UserContext::new);

  private String token;
  private String username;
  private Set<String> accessRoleSet;
  private String email;
  private String contactNumber;
  private String firstName;
  private String lastName;
  private Long userId;
  private BusinessContext businessContext;
  /**
   * Values handed to a scheduled task's handler, e.g. taskId, payload and milestone.
   */
  private Map<String, String> attributes = new HashMap<>();

  public static UserContext current() {
    return CONTEXT.get();
  }

  public static void clear() {
    CONTEXT.remove();
  }

  /**
   * Makes the given context the current one of this thread, e.g. to carry it to a worker thread.
   */
  public static void set(UserContext userContext) {
    CONTEXT.set(userContext);
  }

  /**
   * A copy of this context, so that a worker thread can change its own without touching this one.
   */
  public UserContext copy() {
    UserContext copy = new UserContext();
    copy.token = token;
    copy.username = username;
    copy.accessRoleSet = accessRoleSet;
    copy.email = email;
    copy.contactNumber = contactNumber;
    copy.firstName = firstName;
    copy.lastName = lastName;
    copy.userId = userId;
    copy.businessContext = businessContext;
    copy.attributes = new HashMap<>(attributes);
    return copy;
  }
}
