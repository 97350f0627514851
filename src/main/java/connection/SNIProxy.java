package connection;

import androidx.annotation.NonNull;

/**
 * A proxy reached with a TLS server name of its own (userProxy: added by the user, not configured).
 */
public class SNIProxy extends Proxy {

    @NonNull
    private final String sni;

    private final boolean userProxy;

    public SNIProxy(@NonNull String address, int port, int alternatePort, @NonNull String sni, boolean userProxy) {

        super(address, port, alternatePort);

        this.sni = sni;
        this.userProxy = userProxy;
    }

    @NonNull
    public String getSni() {

        return sni;
    }

    public boolean isUserProxy() {

        return userProxy;
    }
}
