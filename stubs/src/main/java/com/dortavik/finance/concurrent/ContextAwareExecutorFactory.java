// Stand-in for the maker's finance library: named worker pools whose tasks run with the submitting thread's UserContext (only the members this project calls).
package com.dortavik.finance.concurrent;

import com.dortavik.finance.config.ThreadPoolConfig;
import com.dortavik.finance.context.UserContext;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import javax.annotation.PreDestroy;
import org.springframework.stereotype.Component;

@Component
public class ContextAwareExecutorFactory {

  private final Map<String, ExecutorService> executors = new ConcurrentHashMap<>();

  /**
   * The pool of this name, made with the given sizes on first use. Each task runs with a copy of
   * the UserContext of the thread that submitted it.
   */
  public ExecutorService getExecutor(String name, ThreadPoolConfig config) {
    return executors.computeIfAbsent(name, n -> new ContextAwareExecutor(config));
  }

  @PreDestroy
  public void shutdown() {
    executors.values().forEach(ExecutorService::shutdown);
  }

  private static class ContextAwareExecutor extends ThreadPoolExecutor {

    ContextAwareExecutor(ThreadPoolConfig config) {
      super(config.getCorePoolSize(), Math.max(config.getCorePoolSize(), config.getMaxPoolSize()),
          config.getKeepAliveSeconds(), TimeUnit.SECONDS,
          new LinkedBlockingQueue<>(config.getQueueCapacity()));
    }

    @Override
    public void execute(Runnable command) {
      UserContext context = UserContext.current().copy();
      super.execute(() -> {
        UserContext.set(context);
        try {
          command.run();
        } finally {
          UserContext.clear();
        }
      });
    }
  }
}
