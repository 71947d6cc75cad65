/*
 * Opens a SocketConnection, printing any failure and returning null instead of throwing.
 */
package unnamed;

public class SocketFactory {
    public static SocketConnection open(String url) {
        SocketConnection c = null;
        try {
            c = new SocketConnection(url);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return c;
    }
}
