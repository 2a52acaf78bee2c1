package binding;

/**
 * The server's address, from the system property sw.server.
 */
public class ServerUrl {

    public static String get(boolean socket) {
        String server = System.getProperty("sw.server", "http://localhost:8080");
        return socket ? server.replaceFirst("^http", "ws") + "/socket" : server;
    }
}
