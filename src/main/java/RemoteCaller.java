import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

/**
 * The invite: posts "i=name|password|" to the server named by the JAD attribute "server" and
 * returns the reply's rows, one a line, with their fields split at '|'. close aborts a fetch under
 * way, which then throws.
 */
public final class RemoteCaller {
    private final String address;
    private HttpConnection connection;

    public RemoteCaller(MIDlet midlet) {
        address = midlet.getAppProperty("server");
    }

    public String[][] fetch(String userName, String password) throws Exception {
        HttpConnection http = (HttpConnection) Connector.open(address);
        connection = http;
        try {
            ServerClient.post(http, "i=" + userName + "|" + password + "|");
            String text = new String(Resources.read(http.openInputStream()), "UTF-8").trim();
            java.util.Vector lines = new java.util.Vector();
            for (int start = 0, end; start <= text.length(); start = end + 1) {
                end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                lines.addElement(ServerClient.split(text.substring(start, end)));
            }
            String[][] rows = new String[lines.size()][];
            lines.copyInto(rows);
            return rows;
        } finally {
            ServerClient.close(http);
        }
    }

    public void close() {
        HttpConnection http = connection;
        connection = null;
        ServerClient.close(http);
    }
}
