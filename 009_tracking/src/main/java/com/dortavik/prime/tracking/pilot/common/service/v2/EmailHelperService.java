/*
 * Builds HTML alert emails for failed requests and failed event jobs and posts them to a mailer
 * HTTP endpoint through IPrimeRestClient. Both public methods are marked @Async and differ only in
 * how they fill the subject and body. Both then pass the message to send, which applies the
 * profile gate and adds the profile prefix to the subject.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2;

import com.dortavik.prime.tracking.eda.framework.Event;
import com.dortavik.prime.tracking.pilot.common.pojo.EmailMessage;
import com.dortavik.prime.tracking.pilot.common.restclient.IPrimeRestClient;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.util.ContentCachingRequestWrapper;

/**
 * This Service is used to send mail for particular Exception occur
 * and for job failures; mails go out only on production profiles.
 */
@Service
@Slf4j
public class EmailHelperService {

    @Autowired
    private IPrimeRestClient primeRestClient;

    @Autowired
    private Environment environment;

    /**
     * The same fixed single-recipient list is used for every alert; Arrays.asList gives a
     * fixed-size list.
     */
    private List<String> getDefaultUsers() {
        return Arrays.asList("engine-alerts@mail.example");
    }


    @Async
    public void sendExceptionMail(final HttpServletRequest request, Throwable throwable) throws UnsupportedEncodingException {
        final String subject;
        // The query string is appended after a question mark only when present, e.g. GET /orders
        // with id=5 gives "[PILOT ENGINE FAILURE] GET /orders?id=5".
        if (null != request.getQueryString()) {
            subject = String.format("[PILOT ENGINE FAILURE] %s %s?%s", request.getMethod(), request.getRequestURI(), request.getQueryString());
        } else {
            subject = String.format("[PILOT ENGINE FAILURE] %s %s", request.getMethod(), request.getRequestURI());
        }
        String requestBody = null;
        // The request body can be recovered only when the request was wrapped in
        // ContentCachingRequestWrapper, and then only the bytes already read from it. The declared
        // UnsupportedEncodingException comes from decoding with the request's named charset.
        if (request instanceof ContentCachingRequestWrapper) {
            ContentCachingRequestWrapper requestWrapper = (ContentCachingRequestWrapper) request;
            requestBody = new String(requestWrapper.getContentAsByteArray(), requestWrapper.getCharacterEncoding());
        }
        StringWriter stringWriter = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stringWriter, true));
        String stackTrace = stringWriter.toString();
        String body;
        // StringUtils.isEmpty treats null and an empty string alike, so unwrapped requests and
        // empty bodies get the stack-trace-only layout.
        if (!StringUtils.isEmpty(requestBody)) {
            body = String.format("<h3>Request Body :</h3><pre>%s</pre><h3>Stack Trace :</h3><pre>%s</pre>", requestBody, stackTrace);
        } else {
            body = String.format("<h3>Stack Trace :</h3><pre>%s</pre>", stackTrace);
        }
        final EmailMessage message = EmailMessage.builder().to(getDefaultUsers()).subject(subject).body(body).build();
        send(message);
    }

    @Async
    public void sendJobFailureMail(Throwable throwable, Event event) {

        final String subject = "[PILOT ENGINE FAILURE] Job failure";

        StringWriter stringWriter = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stringWriter, true));
        String stackTrace = stringWriter.toString();

        // A job failure has no HTTP request, so the event key and the event's toString fill the
        // Request Body section.
        String context = event.getKey() + "\n" + event.toString();

        String body = String.format("<h3>Request Body :</h3><pre>%s</pre><h3>Stack Trace :</h3><pre>%s</pre>", context,
                stackTrace);

        final EmailMessage message = EmailMessage.builder().to(getDefaultUsers()).subject(subject).body(body).build();
        send(message);

    }



    private void send(final EmailMessage message) {
        // Mail is skipped when no profile is active or when the first active profile does not
        // contain "production". Only the first profile is checked, e.g. profiles [dev, production]
        // send nothing.
        if (CollectionUtils.isEmpty(Arrays.stream(this.environment.getActiveProfiles()).collect(Collectors.toList())) ||
                !this.environment.getActiveProfiles()[0].contains("production")) {
            return;
        }
        // The first profile name is prefixed to the subject, e.g. "[production-eu] [PILOT ENGINE
        // FAILURE] Job failure".
        if (null != message.getSubject()) {
            message.setSubject("[" + this.environment.getActiveProfiles()[0] + "] " + message.getSubject());
        }
        this.primeRestClient.post("http://mailer.example/api/v1/email",
                null, message, String.class, false, false);
    }

}
