/*
 * Under the "productionschedule" profile, this config supplies the CommandExecutor bean and also
 * imports DefaultEdaConfig. The bean forwards each scheduling command as an HTTP POST to the pilot
 * service's event-creation endpoint. Its event-dispatcher getter returns null and both delete
 * methods have empty bodies, so command is the only method that does anything. The REST client and
 * base URL are injected into the config and read by the anonymous executor whenever command runs.
 */
package com.dortavik.prime.tracking.pilot.common.config;

import com.dortavik.prime.tracking.pilot.common.restclient.IPrimeRestClient;
import com.dortavik.prime.tracking.eda.DefaultEdaConfig;
import com.dortavik.prime.tracking.eda.framework.Event;
import com.dortavik.prime.tracking.eda.framework.EventDispatcher;
import com.dortavik.prime.tracking.eda.service.CommandExecutor;

import org.quartz.JobDetail;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Profile;

@Import(DefaultEdaConfig.class)
@Configuration
@Profile("productionschedule")
public class EventDispatcherSchedulerConfig {

    private final static Logger log = LoggerFactory.getLogger(EventDispatcherSchedulerConfig.class);

    @Autowired
    private IPrimeRestClient primeRestClient;

    /**
     * The base URL of the pilot service, resolved from the pilot.internalurl property; command
     * appends "/event/create" to it.
     */
    @Value("${pilot.internalurl}")
    private String PILOT_BASE_URL;

    @Bean
    public CommandExecutor getCommandExecutor() {
        // The anonymous executor keeps no state of its own and reads primeRestClient and
        // PILOT_BASE_URL from the enclosing config on each call.
        return new CommandExecutor() {
            @Override
            public EventDispatcher getEventDispatcher() {
                return null;
            }

            public void delete(Event event) {
            }

            @Override
            public void delete(String triggerName, String triggrGroup) {
            }

            @Override
            public JobDetail command(Event event, boolean replaceExisting) throws SchedulerException {
                // Every failure from the post is logged and rethrown to the caller as a
                // SchedulerException. The returned JobDetail is always null.
                try {
                    // The event is the request body and the reply is read as a String and then
                    // dropped, so the caller learns only whether the post threw. The
                    // replaceExisting flag is never read.
                    primeRestClient.post(PILOT_BASE_URL + "/event/create", null, event, String.class, false, false);
                } catch (Exception ex) {
                    log.error("JsonProcessingException during scheduler command {}", event, ex);
                    throw new SchedulerException("Scheduler command failed for event " + event, ex);
                }
                return null;
            }

        };
    }

}
