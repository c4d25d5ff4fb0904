// Stand-in server for the feedback service (surveys and their answers; a host that can't be had
// here), on 127.0.0.1, answering the pilot tracking core's calls (`feedback.internalurl`). It starts
// with the surveys of feedback.json (resources standins/tracking: id, title, questions with their
// options) and keeps the answers submitted to it:
// - GET /feedback/questions/{id}: {response: {id, surveyTitle, description, source,
//   allowMultipleSubmission, startTime, endTime, feedbackResponseDTOList [{questionDTO}]}};
// - POST /feedback/{id}/submit (header userId; a JSON list of {questionDTO, answerDTO}) keeps each
//   answer of a question of the survey, with its creator (the header when the answer names none)
//   and time, and answers {status: SUCCESS, response: [{responseId, question, answer}]}; a survey it
//   doesn't know, a question of another survey, an unanswered mandatory question or a second
//   submission of a user where the survey allows one answer FAILURE with an errorMessage;
// - GET /feedback/{id}/analytics?startTimestamp=&endTimestamp=: {response: [{question, answer}]}, the
//   answers given in that time.
// Paths are read with repeated slashes taken as one. Any other path answers 404.
package standins.tracking;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import standins.billing.JsonServer;

public class FeedbackStandin extends JsonServer {

    private final Map<Long, JsonNode> surveys = new ConcurrentHashMap<>();
    /** survey id -> answers kept as {responseId, question, answer}. */
    private final Map<Long, List<Map<String, Object>>> responses = new ConcurrentHashMap<>();
    private final AtomicLong responseIds = new AtomicLong();

    private FeedbackStandin(final int port) throws IOException {
        super(port);
        try (InputStream in = FeedbackStandin.class.getResourceAsStream("/standins/tracking/feedback.json")) {
            MAPPER.readTree(in).path("feedbacks").forEach(survey -> surveys.put(survey.path("id").asLong(), survey));
        }
    }

    /** Starts the server on 127.0.0.1:port (0 takes a free port). */
    public static FeedbackStandin start(final int port) throws IOException {
        return new FeedbackStandin(port);
    }

    @Override
    protected void handle(final HttpExchange exchange, final String method, final String rawPath,
                          final Map<String, List<String>> query) throws IOException {
        final String path = exchange.getRequestURI().toString().replaceAll("\\?.*", "").replaceAll("/+", "/");
        final String[] parts = path.split("/");
        if ("GET".equals(method) && path.matches("/feedback/questions/\\d+")) {
            final JsonNode survey = surveys.get(Long.valueOf(parts[3]));
            if (null == survey) {
                send(exchange, 404, error(404, "no feedback " + parts[3]));
                return;
            }
            final Map<String, Object> feedback = new LinkedHashMap<>();
            for (final String field : new String[] {"id", "surveyTitle", "description", "source",
                    "allowMultipleSubmission", "startTime", "endTime"}) {
                feedback.put(field, survey.get(field));
            }
            final List<Map<String, Object>> questions = new ArrayList<>();
            survey.path("questions").forEach(question -> {
                final Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("questionDTO", question);
                questions.add(entry);
            });
            feedback.put("feedbackResponseDTOList", questions);
            send(exchange, 200, ok(feedback));
        } else if ("POST".equals(method) && path.matches("/feedback/\\d+/submit")) {
            submit(exchange, Long.valueOf(parts[2]), exchange.getRequestHeaders().getFirst("userId"));
        } else if ("GET".equals(method) && path.matches("/feedback/\\d+/analytics")) {
            final long from = Long.parseLong(first(query, "startTimestamp"));
            final long to = Long.parseLong(first(query, "endTimestamp"));
            final List<Map<String, Object>> answers = new ArrayList<>();
            for (final Map<String, Object> response : responses.getOrDefault(Long.valueOf(parts[2]), new ArrayList<>())) {
                final long createdAt = ((JsonNode) response.get("answer")).path("createdTimestamp").asLong();
                if (createdAt >= from && createdAt <= to) {
                    final Map<String, Object> answer = new LinkedHashMap<>();
                    answer.put("question", response.get("question"));
                    answer.put("answer", response.get("answer"));
                    answers.add(answer);
                }
            }
            send(exchange, 200, ok(answers));
        } else {
            send(exchange, 404, error(404, "the feedback stand-in does not serve " + method + " " + path));
        }
    }

    private void submit(final HttpExchange exchange, final Long surveyId, final String userId) throws IOException {
        final JsonNode survey = surveys.get(surveyId);
        if (null == survey) {
            send(exchange, 200, failure("no feedback " + surveyId));
            return;
        }
        final Map<Long, JsonNode> questions = new LinkedHashMap<>();
        survey.path("questions").forEach(question -> questions.put(question.path("id").asLong(), question));
        final JsonNode submitted = MAPPER.readTree(body(exchange));
        final List<Map<String, Object>> kept = new ArrayList<>();
        final long now = System.currentTimeMillis();
        for (final JsonNode entry : submitted) {
            final JsonNode question = questions.get(entry.path("questionDTO").path("id").asLong());
            if (null == question) {
                send(exchange, 200, failure("question " + entry.path("questionDTO").path("id") + " is not of feedback " + surveyId));
                return;
            }
            final ObjectNode answer = entry.path("answerDTO").isObject()
                    ? (ObjectNode) entry.get("answerDTO").deepCopy() : MAPPER.createObjectNode();
            if (!answer.hasNonNull("createdBy") && null != userId && userId.matches("\\d+")) {
                answer.put("createdBy", Long.parseLong(userId));
            }
            if (!answer.hasNonNull("createdTimestamp")) {
                answer.put("createdTimestamp", now);
            }
            final Map<String, Object> response = new LinkedHashMap<>();
            response.put("responseId", responseIds.incrementAndGet());
            response.put("question", question);
            response.put("answer", answer);
            kept.add(response);
        }
        for (final JsonNode question : questions.values()) {
            final boolean answered = kept.stream().anyMatch(r -> r.get("question") == question
                    && (((JsonNode) r.get("answer")).hasNonNull("answerText")
                        || ((JsonNode) r.get("answer")).path("selectedOptions").size() > 0));
            if (question.path("isMandatory").asBoolean() && !answered) {
                send(exchange, 200, failure("question " + question.path("id") + " must be answered"));
                return;
            }
        }
        final List<Map<String, Object>> earlier = responses.computeIfAbsent(surveyId, k -> new CopyOnWriteArrayList<>());
        if (!survey.path("allowMultipleSubmission").asBoolean() && earlier.stream().anyMatch(r ->
                String.valueOf(userId).equals(((JsonNode) r.get("answer")).path("createdBy").asText()))) {
            send(exchange, 200, failure("user " + userId + " has answered feedback " + surveyId));
            return;
        }
        earlier.addAll(kept);
        final Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("response", kept);
        answer.put("status", "SUCCESS");
        send(exchange, 200, answer);
    }
}
