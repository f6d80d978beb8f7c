/*
 * Holds one immutable set of connection settings: a broker URI, a client id, two timing values,
 * credentials and any number of topics. The constructor fills every field once and each getter
 * returns it unchanged; nothing here checks or converts the values.
 */
package work.labradors.android.mqtt.model;

/** The settings an app posts sticky: the service connects with them, subscribes to lwtTopic. */
public class Information {
    private final String serverURI;
    private final String clientId;
    private final int timeout;
    private final int keepAlive;
    private final String username;
    private final String password;
    private final String[] lwtTopic;

    /** timeout and keepAlive are in seconds. */
    public Information(String serverURI, String clientId, int timeout, int keepAlive,
                       String username, String password, String... lwtTopic) {
        this.serverURI = serverURI;
        this.clientId = clientId;
        this.timeout = timeout;
        this.keepAlive = keepAlive;
        this.username = username;
        this.password = password;
        // lwtTopic is the varargs array itself, so two trailing strings give a two-element array
        // and none give an empty one; getLwtTopic returns this same array.
        this.lwtTopic = lwtTopic;
    }

    public String getServerURI() {
        return serverURI;
    }

    public String getClientId() {
        return clientId;
    }

    public int getTimeout() {
        return timeout;
    }

    public int getKeepAlive() {
        return keepAlive;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String[] getLwtTopic() {
        return lwtTopic;
    }
}
