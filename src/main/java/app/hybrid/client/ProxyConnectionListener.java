package app.hybrid.client;

/**
 * Told by QuateVikProxy when its binding to the hybrid agent service comes up or goes down.
 */
public interface ProxyConnectionListener {

    void onConnectionEstablished();

    void onConnectionLost();
}
