// Stand-in for the HTTP tunnel server at the far end of the engine's http:// URLs (see the class comment).
package com.talveno.stubs;

import com.talveno.jsf.BootStrap;
import com.talveno.jsf.services.event.EventService;
import com.talveno.jsf.services.protocoltunnel.AcceptedConnection;
import com.talveno.jsf.services.protocoltunnel.ProtocolService;
import com.talveno.jsf.services.serverconnection.ServerConnectionService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/**
 * Stand-in for the HTTP tunnel server at the far end of the engine's http://host:port URLs: it
 * accepts TCP connections and serves each with the project's own server half
 * (ProtocolService.attachConnection, AcceptedConnection), relaying every tunnel session to one
 * TCP target.
 *
 * Usage: HttpTunnelServer listenPort targetHost targetPort
 */
public class HttpTunnelServer {

	public static void main(String[] args) throws IOException {
		int listenPort = Integer.parseInt(args[0]);
		final String targetHost = args[1];
		final int targetPort = Integer.parseInt(args[2]);

		BootStrap bootstrap = BootStrap.getInstance();
		final ProtocolService protocolService;
		synchronized (bootstrap) {
			if (bootstrap.getService(EventService.class) == null)
				bootstrap.loadService(EventService.class.getName());
			if (bootstrap.getService(ProtocolService.class) == null)
				bootstrap.loadService(ProtocolService.class.getName());
			if (bootstrap.getService(ServerConnectionService.class) == null)
				bootstrap.loadService(ServerConnectionService.class.getName());
			bootstrap.startServices();
			protocolService = (ProtocolService) bootstrap.getService(ProtocolService.class);
		}

		ServerSocketChannel server = ServerSocketChannel.open();
		server.bind(new InetSocketAddress(listenPort));
		System.out.println("HTTP tunnel server on port " + listenPort + ", relaying to " + targetHost + ":" + targetPort);
		while (true) {
			final SocketChannel channel = server.accept();
			channel.socket().setTcpNoDelay(true);
			// setupServer waits for the request's first bytes, so each connection gets a thread
			new Thread("HttpTunnelServer " + channel.socket().getRemoteSocketAddress()) {
				public void run() {
					try {
						AcceptedConnection connection = new AcceptedConnection(channel);
						if (protocolService.attachConnection("http", true, connection, targetHost, targetPort, null) == null)
							connection.close();
					} catch (IOException e) {
						try {
							channel.close();
						} catch (IOException ignore) {
						}
					}
				}
			}.start();
		}
	}
}
