package com.talveno.interactivetransfer.engine;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * One place to transfer with: the agent, the relay it is reached through (the agent itself when
 * there is none), and the URL that names them, scheme://[agent@]relay[:port]/.
 */
public class TransferInstance {
    private URL url;
    private InetAddress agentAddress;
    private int agentPort;
    private InetAddress relayAddress;
    private int relayPort;
    private boolean relaySet;
    private Transport transport;

    /**
     * An agent from the agent list.
     */
    public TransferInstance(TransferEngine engine, InetAddress agent, int port, Transport transport) {
        this.agentAddress = agent;
        this.agentPort = port;
        this.relayAddress = agent;
        this.relayPort = port;
        this.transport = transport;
    }

    /**
     * An agent named by a URL. The user part names a relayed agent, which is not looked up: it is
     * paired with the loopback address, as the agent list does. The host is the relay and is
     * resolved.
     */
    public TransferInstance(TransferEngine engine, URL url) throws UnknownHostException {
        this.url = url;
        int port = url.getPort() >= 0 ? url.getPort() : url.getDefaultPort();
        relayAddress = InetAddress.getByName(url.getHost());
        relayPort = port;
        agentPort = port;
        if (url.getUserInfo() != null && url.getUserInfo().length() > 0) {
            agentAddress = InetAddress.getByAddress(url.getUserInfo(), new byte[] {127, 0, 0, 1});
            relaySet = true;
        } else {
            agentAddress = relayAddress;
        }
    }

    public URL getUrl() {
        if (url == null) {
            String scheme = transport == Transport.UDP ? "mxwan" : "mxtcp";
            try {
                url = new URL(null, scheme + "://" + agentAddress.getHostName() + ":" + agentPort + "/", new ControlStreamHandler());
            } catch (MalformedURLException cannotHappen) {
                throw new IllegalStateException(cannotHappen);
            }
        }
        return url;
    }

    public String getUrlName() {
        return getUrl().toString();
    }

    public InetAddress getAgentAddress() {
        return agentAddress;
    }

    public int getAgentPort() {
        return agentPort;
    }

    public InetAddress getRelayAddress() {
        return relayAddress;
    }

    public int getRelayPort() {
        return relayPort;
    }

    public void setRelayAddress(InetAddress relayAddress) {
        this.relayAddress = relayAddress;
        relaySet = true;
    }

    public void setRelayPort(int relayPort) {
        this.relayPort = relayPort;
    }

    public boolean isRelaySet() {
        return relaySet;
    }

    public boolean isHttpTransfer() {
        String scheme = getUrl().getProtocol();
        return scheme.equals("http") || scheme.equals("https");
    }

    public boolean isUdpTransfer() {
        return getUrl().getProtocol().equals("mxwan");
    }

    /**
     * Gives up this instance's UDP use before the engine falls back to the next protocol. The
     * mx streams of this build hold no UDP session on the instance, so there is nothing to end.
     */
    public void doFallback() {
    }

    @Override
    public String toString() {
        return getUrlName();
    }
}
