/*
 * Starts a Spring context from TestConfig, which imports DefaultEdaConfig and builds a
 * CommandExecutor through CommandAgent.init. The handlers and the fallback push into static
 * blocking queues. The test methods poll those queues with timeouts because the jobs run on
 * scheduler threads. setUp clears the queues and builds a fresh context for each test, and
 * tearDown closes it. This keeps queued results and pending jobs from leaking between tests.
 */
package com.dortavik.prime.tracking.eda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dortavik.prime.tracking.eda.event.AbstractEvent;
import com.dortavik.prime.tracking.eda.framework.Event;
import com.dortavik.prime.tracking.eda.framework.FallbackHandler;
import com.dortavik.prime.tracking.eda.framework.Handler;
import com.dortavik.prime.tracking.eda.service.CommandAgent;
import com.dortavik.prime.tracking.eda.service.CommandExecutor;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.SchedulerException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;

/**
 * Events commanded on the real in-memory Quartz scheduler of DefaultEdaConfig reach their handler,
 * or the fallback when the handler throws.
 */
public class EventDispatchTest {

  /**
   * Static so the lambdas created in the bean method and the JUnit thread share them; blocking
   * queues let poll wait for the asynchronous job.
   */
  static final BlockingQueue<Event> handled = new LinkedBlockingQueue<>();
  static final BlockingQueue<Exception> fallbackFailures = new LinkedBlockingQueue<>();
  static final BlockingQueue<Event> fallenBack = new LinkedBlockingQueue<>();

  /**
   * deletedEventIsNotRun looks up the Quartz job with this key as the name and the event class
   * name as the group.
   */
  public static class OkEvent extends AbstractEvent {
    private final String id;

    public OkEvent(String id) {
      this.id = id;
    }

    @Override
    public String getKey() {
      return id;
    }
  }

  /**
   * Registered under its own class with a throwing handler and a fallback; the fallback test
   * checks that handled stays empty for it.
   */
  public static class FailingEvent extends OkEvent {
    public FailingEvent(String id) {
      super(id);
    }
  }

  /** Runs the event as JobDispatcher does: dispatcher of the CommandExecutor found via "appCtx". */
  public static class TestJob implements Job {
    @Override
    public void execute(JobExecutionContext jobContext) throws JobExecutionException {
      // The event travels in the merged job data map under "event"; the execution time stamped
      // here is what the first test compares with the scheduled time.
      Event event = (Event) jobContext.getMergedJobDataMap().get("event");
      event.setExecutionTimestamp(DateTime.now());
      try {
        // The scheduler must be configured to store the Spring context under "appCtx", or this
        // lookup finds nothing.
        ApplicationContext context =
            (ApplicationContext) jobContext.getScheduler().getContext().get("appCtx");
        context.getBean(CommandExecutor.class).getEventDispatcher().dispatch(event);
      } catch (SchedulerException e) {
        // execute may throw only JobExecutionException among checked exceptions, so a
        // scheduler-context failure is wrapped.
        throw new JobExecutionException(e);
      }
    }
  }

  @Configuration
  @Import(DefaultEdaConfig.class)
  static class TestConfig {
    @Bean
    public CommandExecutor commandExecutor(SchedulerFactoryBean schedulerFactoryBean) {
      Map<Class<? extends Event>, Handler<? extends Event>> handlers = new HashMap<>();
      // Each dispatched OkEvent is appended to handled.
      handlers.put(OkEvent.class, (Handler<OkEvent>) handled::add);
      // The message carries the event key, which throwingHandlerLeadsToFallback expects as "boom
      // d7".
      handlers.put(FailingEvent.class, (Handler<FailingEvent>) e -> {
        throw new IllegalStateException("boom " + e.getKey());
      });
      Map<Class<? extends Event>, FallbackHandler<? extends Event>> fallbacks = new HashMap<>();
      // The exception is queued before the event, so once the test has polled the event, the
      // exception is already there to poll without waiting.
      fallbacks.put(FailingEvent.class, (FallbackHandler<FailingEvent>) (e, ex) -> {
        fallbackFailures.add(ex);
        fallenBack.add(e);
      });
      // The third map is passed empty; TestJob is the job class the scheduler runs for each
      // commanded event.
      return CommandAgent.init(schedulerFactoryBean, handlers, new HashMap<>(), fallbacks,
          TestJob.class);
    }
  }

  private AnnotationConfigApplicationContext context;
  private CommandExecutor commandExecutor;

  @Before
  public void setUp() {
    // The queues outlive each test, so they are cleared first; otherwise an event from an earlier
    // test could satisfy these polls.
    handled.clear();
    fallenBack.clear();
    fallbackFailures.clear();
    context = new AnnotationConfigApplicationContext(TestConfig.class);
    commandExecutor = context.getBean(CommandExecutor.class);
  }

  @After
  public void tearDown() {
    // Closing the context also shuts down the SchedulerFactoryBean's scheduler, so jobs still
    // pending cannot fire into the next test.
    context.close();
  }

  @Test
  public void commandedEventReachesItsHandlerWhenDue() throws Exception {
    OkEvent event = new OkEvent("p1");
    // 300 ms ahead; the 10 s poll leaves ample time for the delay.
    event.setScheduledTimestamp(DateTime.now().plusMillis(300));
    commandExecutor.command(event, true);

    Event received = handled.poll(10, TimeUnit.SECONDS);
    assertNotNull(received);
    assertEquals("p1", received.getKey());
    assertNotNull(received.getExecutionTimestamp());
    // TestJob stamps the execution time when it runs, so it must not precede the scheduled time.
    assertFalse(received.getExecutionTimestamp().isBefore(event.getScheduledTimestamp()));
    assertTrue(fallenBack.isEmpty());
  }

  @Test
  public void throwingHandlerLeadsToFallback() throws Exception {
    commandExecutor.command(new FailingEvent("d7"), true);

    Event received = fallenBack.poll(10, TimeUnit.SECONDS);
    assertNotNull(received);
    assertEquals("d7", received.getKey());
    // A poll without timeout suffices because the fallback adds the exception before the event.
    assertEquals("boom d7", fallbackFailures.poll().getMessage());
    assertTrue(handled.isEmpty());
  }

  @Test
  public void deletedEventIsNotRun() throws Exception {
    OkEvent event = new OkEvent("p2");
    event.setScheduledTimestamp(DateTime.now().plusSeconds(2));
    commandExecutor.command(event, true);
    JobKey jobKey = JobKey.jobKey("p2", OkEvent.class.getName());
    // The job exists right after command, since the event is due only in 2 s.
    assertTrue(context.getBean(SchedulerFactoryBean.class).getScheduler().checkExists(jobKey));

    commandExecutor.delete(event);

    assertFalse(context.getBean(SchedulerFactoryBean.class).getScheduler().checkExists(jobKey));
    // Waiting 3 s, past the 2 s schedule, shows the deleted job never delivered the event.
    assertEquals(null, handled.poll(3, TimeUnit.SECONDS));
  }
}
