/**
 * The Bluetooth link (JSR-82).
 */
public class a {
    public boolean connected;
    public String statusText, joinList;

    public void prepare() {
    }

    public void search() {
    }

    public void host() {
    }

    public String[] pollNames() throws Exception {
        return null;
    }

    public void select(int index) {
    }

    public void send(String message) {
    }

    public String poll() throws Exception {
        return null;
    }

    public void reset() {
    }
}
