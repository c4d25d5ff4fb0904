// Stand-in mail server (SMTP; the mail relay of the maker can't be had here), on 127.0.0.1: takes
// the mails the billing service sends through spring.mail.host/port (HELO/EHLO, MAIL FROM, RCPT
// TO, DATA, RSET, NOOP, QUIT; no authentication, no TLS) and keeps each one as its raw text, headers
// and body (messages).
package standins.billing;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SmtpStandin {

    private final ServerSocket server;
    private final List<String> messages = new CopyOnWriteArrayList<>();

    private SmtpStandin(final int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        final Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    final Socket socket = server.accept();
                    new Thread(() -> converse(socket), "smtp-standin-session").start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "smtp-standin");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Starts the server on 127.0.0.1:port (0 takes a free port). */
    public static SmtpStandin start(final int port) throws IOException {
        return new SmtpStandin(port);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The mails taken so far, each as its raw text (headers, a blank line, the body). */
    public List<String> messages() {
        return new ArrayList<>(messages);
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private void converse(final Socket socket) {
        try (Socket s = socket;
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
            reply(out, "220 127.0.0.1 SMTP stand-in");
            for (String line; (line = in.readLine()) != null; ) {
                final String command = line.length() < 4 ? line.toUpperCase() : line.substring(0, 4).toUpperCase();
                if (command.equals("DATA")) {
                    reply(out, "354 end data with <CR><LF>.<CR><LF>");
                    final StringBuilder message = new StringBuilder();
                    for (String data; (data = in.readLine()) != null && !data.equals("."); ) {
                        message.append(data.startsWith("..") ? data.substring(1) : data).append("\r\n");
                    }
                    messages.add(message.toString());
                    reply(out, "250 OK");
                } else if (command.equals("QUIT")) {
                    reply(out, "221 bye");
                    return;
                } else if (command.equals("HELO") || command.equals("EHLO") || command.equals("MAIL")
                        || command.equals("RCPT") || command.equals("RSET") || command.equals("NOOP")) {
                    reply(out, "250 OK");
                } else {
                    reply(out, "502 command not implemented");
                }
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private static void reply(final PrintWriter out, final String line) {
        out.print(line + "\r\n");
        out.flush();
    }
}
