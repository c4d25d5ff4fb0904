// Stand-in for the maker's finance library: stores tasks in Mongo and runs each, after its delay, with the handler bean it names (only the members this project calls).
package com.dortavik.finance.service.scheduleTask;

import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.entity.mongo.ScheduleTask;
import com.dortavik.finance.enums.BusinessContext;
import com.dortavik.finance.enums.TaskStatus;
import com.dortavik.finance.repository.mongo.ScheduleTaskRepository;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import javax.annotation.PreDestroy;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ScheduleTaskService {

  private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);

  @Autowired
  private ScheduleTaskRepository scheduleTaskRepository;

  @Autowired
  private ApplicationContext applicationContext;

  /**
   * Saves the task (SCHEDULED, stamped now, with the caller's business) and queues it.
   */
  public ScheduleTask create(ScheduleTask task) {
    if (task.getTaskStatus() == null) {
      task.setTaskStatus(TaskStatus.SCHEDULED);
    }
    if (task.getCreatedTimestamp() == null) {
      task.setCreatedTimestamp(System.currentTimeMillis());
    }
    BusinessContext business = UserContext.current().getBusinessContext();
    if (task.getBusinessContext() == null && business != null) {
      task.setBusinessContext(business.name());
    }
    ScheduleTask saved = scheduleTaskRepository.save(task);
    submit(saved);
    return saved;
  }

  /**
   * Records the last step the task finished, so that a rerun resumes after it.
   */
  public void markMilestone(String taskId, String milestone) {
    scheduleTaskRepository.findById(taskId).ifPresent(task -> {
      task.setServiceMilestone(milestone);
      scheduleTaskRepository.save(task);
    });
  }

  /**
   * Tasks still SCHEDULED when the program last stopped are queued again.
   */
  @EventListener(ApplicationReadyEvent.class)
  public void resumeScheduledTasks() {
    scheduleTaskRepository.findByTaskStatus(TaskStatus.SCHEDULED).forEach(this::submit);
  }

  @PreDestroy
  public void shutdown() {
    executor.shutdown();
  }

  private void submit(ScheduleTask task) {
    if (TaskStatus.SCHEDULED != task.getTaskStatus()) {
      return;
    }
    long runAt = task.getCreatedTimestamp()
        + (task.getExecutionDelayMillis() == null ? 0L : task.getExecutionDelayMillis());
    long delay = Math.max(0L, runAt - System.currentTimeMillis());
    executor.schedule(() -> run(task.getId()), delay, TimeUnit.MILLISECONDS);
  }

  private void run(String taskId) {
    ScheduleTask task = scheduleTaskRepository.findById(taskId).orElse(null);
    if (task == null || TaskStatus.SCHEDULED != task.getTaskStatus()) {
      return;
    }
    task.setTaskStatus(TaskStatus.RUNNING);
    scheduleTaskRepository.save(task);
    UserContext context = UserContext.current();
    if (task.getBusinessContext() != null) {
      context.setBusinessContext(BusinessContext.valueOf(task.getBusinessContext()));
    }
    context.getAttributes().put("taskId", task.getId());
    context.getAttributes().put("payload", task.getPayload());
    context.getAttributes().put("milestone", task.getServiceMilestone());
    TaskStatus status;
    String remarks = null;
    try {
      ScheduleTaskHandler<?> handler =
          (ScheduleTaskHandler<?>) applicationContext.getBean(task.getHandlerClass());
      handler.call();
      status = TaskStatus.COMPLETED;
    } catch (Exception e) {
      log.error("Scheduled task {} ({}) failed", task.getId(), task.getHandlerClass(), e);
      status = TaskStatus.FAILED;
      remarks = e.getMessage();
    } finally {
      UserContext.clear();
    }
    // Reloaded, so that milestones the handler marked are kept.
    ScheduleTask finished = scheduleTaskRepository.findById(taskId).orElse(task);
    finished.setTaskStatus(status);
    finished.setRemarks(remarks);
    scheduleTaskRepository.save(finished);
  }
}
