package binding;

/**
 * The server's address, from the system property sw.server.
 */
public class v1 {

    public static String a(boolean socket) {
        String server = System.getProperty("sw.server", "http://localhost:8080");
        return socket ? server.replaceFirst("^http", "ws") + "/socket" : server;
    }
}
