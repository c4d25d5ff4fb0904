// Stand-in for the maker's finance library: sizes of a named worker pool (only the members this project calls).
package com.dortavik.finance.config;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ThreadPoolConfig {

  private int corePoolSize;
  private int maxPoolSize;
  private long keepAliveSeconds;
  private int queueCapacity;

  /**
   * A pool of 4 threads with a queue of 100 tasks.
   */
  public ThreadPoolConfig() {
    this(4, 4, 60L, 100);
  }
}
