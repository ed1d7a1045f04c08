/*
 * Stand-in for the process-control service that the tunnel server forwards to
 * (127.0.0.1:"Process control port" in dds.cfg). It accepts any number of connections on
 * 127.0.0.1 and writes back every byte it reads, as it arrives, until the peer closes.
 *
 *   ProcessControlEcho <port>
 */
package com.talveno.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class ProcessControlEcho implements AutoCloseable {

	private final ServerSocket serverSocket;

	public ProcessControlEcho(int port) throws IOException {
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread("ProcessControlEcho on port " + port) {
			public void run() {
				while (!serverSocket.isClosed()) {
					try {
						final Socket sock = serverSocket.accept();
						Thread echo = new Thread("ProcessControlEcho " + sock) {
							public void run() {
								echo(sock);
							}
						};
						echo.setDaemon(true);
						echo.start();
					} catch (IOException e) {
						// closed
					}
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
	}

	private static void echo(Socket sock) {
		try (Socket s = sock) {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
				out.flush();
			}
		} catch (IOException e) {
			// peer gone
		}
	}

	public void close() throws IOException {
		serverSocket.close();
	}

	public static void main(String[] args) throws Exception {
		new ProcessControlEcho(Integer.parseInt(args[0]));
		System.out.println("Echoing on 127.0.0.1:" + args[0]);
		Thread.currentThread().join();
	}
}
