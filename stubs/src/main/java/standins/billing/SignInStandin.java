// Stand-in server for the SSO service's token check as an OAuth2 resource server calls it (a host
// that can't be had here), on 127.0.0.1: POST /check_token with the form field token=... and the
// resource server's client login (HTTP Basic). It knows the tokens it was started with, each for
// one user and that user's authorities, and answers a known token from a known client with
// {active, user_name, email, first_name, last_name, authorities, client_id, scope}; any other
// token gets 400 {error:
// invalid_token}, any other client 401.
package standins.billing;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SignInStandin extends JsonServer {

    private final String clientLogin;
    /** token -> user: {username, authorities}. */
    private final Map<String, Map<String, Object>> users = new ConcurrentHashMap<>();

    private SignInStandin(final int port, final String clientId, final String clientSecret) throws IOException {
        super(port);
        this.clientLogin = clientId + ":" + clientSecret;
    }

    /** Starts the server on 127.0.0.1:port (0 takes a free port) for the resource server's client login. */
    public static SignInStandin start(final int port, final String clientId, final String clientSecret) throws IOException {
        return new SignInStandin(port, clientId, clientSecret);
    }

    /** Makes token a signed-in session of the user (email, names) with the given authorities. */
    public SignInStandin signIn(final String token, final String email, final String firstName, final String lastName,
                                final List<String> authorities) {
        final Map<String, Object> user = new LinkedHashMap<>();
        user.put("user_name", email);
        user.put("email", email);
        user.put("first_name", firstName);
        user.put("last_name", lastName);
        user.put("authorities", authorities);
        users.put(token, user);
        return this;
    }

    @Override
    protected void handle(final HttpExchange exchange, final String method, final String path,
                          final Map<String, List<String>> query) throws IOException {
        if (!path.equals("/check_token")) {
            send(exchange, 404, error(404, "no such resource " + path));
            return;
        }
        final String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        final String client = authorization != null && authorization.startsWith("Basic ")
                ? new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8) : null;
        if (!clientLogin.equals(client)) {
            send(exchange, 401, oauthError("unauthorized", "unknown client"));
            return;
        }
        final Map<String, List<String>> form = query(new String(body(exchange), StandardCharsets.UTF_8));
        form.putAll(query);
        final String token = first(form, "token");
        final Map<String, Object> user = token == null ? null : users.get(token);
        if (user == null) {
            send(exchange, 400, oauthError("invalid_token", "Token was not recognised"));
            return;
        }
        final Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("active", true);
        answer.putAll(user);
        answer.put("client_id", clientLogin.substring(0, clientLogin.indexOf(':')));
        answer.put("scope", Arrays.asList("read", "write"));
        send(exchange, 200, answer);
    }

    private static Map<String, Object> oauthError(final String code, final String description) {
        final Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("error", code);
        answer.put("error_description", description);
        return answer;
    }

    /** Run with: port clientId clientSecret token email firstName lastName authority,authority,... */
    public static void main(final String[] args) throws IOException {
        final SignInStandin signIn = start(Integer.parseInt(args[0]), args[1], args[2])
                .signIn(args[3], args[4], args[5], args[6], Arrays.asList(args[7].split(",")));
        System.out.println("sign-in stand-in on " + signIn.getUrl() + ", token " + args[3] + " for " + args[4]);
    }
}
