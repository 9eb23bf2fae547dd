import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * The versus link over Bluetooth (JSR-82): a btspp service with the game's own UUID, named after
 * the player (or listed by its address while the player has no name). Each message is sent whole
 * with writeUTF and read back with readUTF. failed turns true only when the link has news that
 * replaces play: it could not be made, or was lost; statusText says which.
 */
public class BluetoothLink implements DiscoveryListener {
    private static final UUID SERVICE = new UUID("F15E5B1A1EC0FFEE0000000000000001", false);
    public boolean failed;
    public String statusText, joinList;
    private LocalDevice local;
    private IOException failure;
    private StreamConnectionNotifier notifier;
    private StreamConnection connection;
    private DataOutputStream out;
    private DataInputStream in;
    private final Vector messages = new Vector(), found = new Vector(), urls = new Vector(), names = new Vector();
    private boolean searching;
    private String[] hostNames;

    /** Readies the local device; without a Bluetooth stack, the next poll or pollNames throws. */
    public void prepare() {
        try {
            if (local == null) {
                local = LocalDevice.getLocalDevice();
            }
        } catch (Throwable e) {
            failure = new IOException("no Bluetooth");
        }
    }

    /** Reports a failed prepare once. */
    private void check() throws IOException {
        IOException reported = failure;
        failure = null;
        if (reported != null) {
            throw reported;
        }
    }

    /** Hosts: waits for a challenger on a thread of its own; without a device, poll reports it. */
    public void hostGame() {
        if (local == null) {
            return;
        }
        new Thread() {
            public void run() {
                StreamConnectionNotifier waiting = null;
                try {
                    local.setDiscoverable(DiscoveryAgent.GIAC);
                    String name = FireSpiritGame.playerName.length() > 0 ? ";name=" + FireSpiritGame.playerName : "";
                    waiting = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + SERVICE + name);
                    notifier = waiting;
                    joinList = "Waiting for a challenger...";
                    open(waiting.acceptAndOpen(), waiting);
                } catch (Exception e) {
                    fail(waiting == notifier, "Unable to host the game.");
                }
            }
        }.start();
    }

    /** Joins: searches for devices that offer the game's service, on the caller's thread. */
    public void findHosts() {
        try {
            DiscoveryAgent agent = local.getDiscoveryAgent();
            found.removeAllElements();
            searching = true;
            agent.startInquiry(DiscoveryAgent.GIAC, this);
            waitSearch();
            for (int i = 0; i < found.size(); i++) {
                searching = true;
                agent.searchServices(new int[]{0x0100}, new UUID[]{SERVICE}, (RemoteDevice) found.elementAt(i), this);
                waitSearch();
            }
            if (names.isEmpty()) {
                joinList = "No game found.";
            } else {
                hostNames = new String[names.size()];
                names.copyInto(hostNames);
            }
        } catch (Exception e) {
            joinList = "No game found.";
        }
    }

    public String[] pollNames() throws IOException {
        check();
        return hostNames;
    }

    /** Connects to the chosen host off the key thread and challenges it. */
    public void select(final int index) {
        new Thread() {
            public void run() {
                try {
                    open((StreamConnection) Connector.open((String) urls.elementAt(index)), null);
                    send("xx%DreaMMasd");
                } catch (Exception e) {
                    fail(true, "Unable to connect to the host.");
                }
            }
        }.start();
    }

    public synchronized void send(String message) {
        try {
            out.writeUTF(message);
            out.flush();
        } catch (Exception e) {
        }
    }

    /** The next whole message received, or null. */
    public String poll() throws IOException {
        check();
        synchronized (messages) {
            if (messages.isEmpty()) {
                return null;
            }
            String message = (String) messages.elementAt(0);
            messages.removeElementAt(0);
            return message;
        }
    }

    /** Closes everything and clears the link's state. */
    public void reset() {
        StreamConnectionNotifier waiting = notifier;
        StreamConnection open = connection;
        notifier = null;
        connection = null;
        try {
            if (waiting != null) {
                waiting.close();
            }
            if (open != null) {
                in.close();
                out.close();
                open.close();
            }
        } catch (Exception e) {
        }
        messages.removeAllElements();
        urls.removeAllElements();
        names.removeAllElements();
        hostNames = null;
        failed = false;
        statusText = null;
        joinList = null;
    }

    /** Starts reading the new connection, then sends the player's name. */
    private void open(final StreamConnection link, StreamConnectionNotifier waiting) throws IOException {
        connection = link;
        out = link.openDataOutputStream();
        in = link.openDataInputStream();
        final DataInputStream input = in;
        if (waiting != null) {
            waiting.close();
        }
        new Thread() {
            public void run() {
                String message = "";
                try {
                    while (true) {
                        message = input.readUTF();
                        messages.addElement(message);
                    }
                } catch (Exception e) {
                    // A rejected challenger's link ends with the rejection: nothing was lost.
                    fail(connection == link && !message.startsWith("3|"), "Connection lost.");
                }
            }
        }.start();
        send("2|" + FireSpiritGame.playerName + "|");
    }

    private void fail(boolean current, String text) {
        if (current) {
            statusText = text;
            failed = true;
        }
    }

    private synchronized void waitSearch() throws InterruptedException {
        while (searching) {
            wait();
        }
    }

    private synchronized void searchDone() {
        searching = false;
        notifyAll();
    }

    public void deviceDiscovered(RemoteDevice device, DeviceClass type) {
        found.addElement(device);
    }

    public void servicesDiscovered(int transaction, ServiceRecord[] records) {
        for (int i = 0; i < records.length; i++) {
            DataElement name = records[i].getAttributeValue(0x0100);
            urls.addElement(records[i].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false));
            names.addElement(name == null ? records[i].getHostDevice().getBluetoothAddress() : name.getValue());
        }
    }

    public void serviceSearchCompleted(int transaction, int response) {
        searchDone();
    }

    public void inquiryCompleted(int type) {
        searchDone();
    }
}
