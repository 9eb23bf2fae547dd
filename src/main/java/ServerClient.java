import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

/**
 * The online server's client. send posts one query over HTTP to the JAD attribute "server" on a
 * thread of its own; the client holds one request at a time, so status and request answer for
 * the request last sent. A reply is "CODE|STATUS|fields...|".
 */
public final class ServerClient {
    public volatile boolean ready;
    private static String[] reply;
    private final String address;
    private volatile int state;
    private String error = "";
    private HttpConnection connection;

    public ServerClient(MIDlet midlet) {
        address = midlet.getAppProperty("server");
    }

    public void send(final String query) {
        ready = false;
        state = 0;
        reply = null;
        new Thread() {
            public void run() {
                HttpConnection http = null;
                try {
                    http = (HttpConnection) Connector.open(address);
                    connection = http;
                    post(http, query);
                    ready = true;
                    String body = new String(Resources.read(http.openInputStream()), "UTF-8");
                    if (state == 0) {
                        reply = split(body.trim());
                        state = 1;
                    }
                } catch (Exception e) {
                    if (state == 0) {
                        error = "Connection Error. Please Try Again";
                        state = -1;
                    }
                    ready = true;
                } finally {
                    close(http);
                }
            }
        }.start();
    }

    /** 0 while the reply is awaited, 1 once it is in, -1 on failure or cancel. */
    public int status(int code) {
        return state;
    }

    public String lastError() {
        return error;
    }

    public void cancel() {
        error = "Cancelled";
        state = -1;
        ready = true;
        close(connection);
    }

    /** Drops the connection and the last reply. */
    public void reset() {
        close(connection);
        connection = null;
        reply = null;
        ready = false;
        state = 0;
    }

    /** The fields of the last reply, split at '|'. */
    public static String[] request(int code) {
        return reply;
    }

    /** Posts body as a form to the open connection. */
    static void post(HttpConnection http, String body) throws java.io.IOException {
        http.setRequestMethod(HttpConnection.POST);
        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = http.openOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.close();
    }

    static String[] split(String text) {
        java.util.Vector fields = new java.util.Vector();
        int start = 0;
        for (int end; (end = text.indexOf('|', start)) >= 0; start = end + 1) {
            fields.addElement(text.substring(start, end));
        }
        String[] result = new String[fields.size()];
        fields.copyInto(result);
        return result;
    }

    static void close(HttpConnection http) {
        try {
            if (http != null) {
                http.close();
            }
        } catch (Exception e) {
        }
    }
}
