package com.talveno.jsf.services.protocoltunnel.handlers;

import com.talveno.jsf.BootStrap;
import com.talveno.jsf.services.event.EventService;
import com.talveno.jsf.services.event.events.InvalidHTTPServerResponse;
import com.talveno.jsf.services.event.events.StartOfConnection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;

public class HttpClientProtocolHandler implements ClientProtocolHandler {

	public static String uriPath;
	public static final int GET_THRESHOLD = 1024;
	public static final String COOKIE_PAYLOAD = "p=";
	
	static {

		// This property overrides the request path; the server accepts only request paths starting
		// with this same value.
		String path = BootStrap.getInstance().getProperty(
				"com.talveno.jsf.protocoltunnel.HTTP.path");

		if (path == null) {
			uriPath = "/talveno/tunnel/v2/http";
		} else {
			uriPath = path;
		}
	}

	private String peerHost;
	private int peerPort;
	private URL peerUrl;
	private HttpURLConnection activeConnection;
	private InputStream activeInputStream;
	private OutputStream activeOutputStream;
	private HttpMethod method;
	private HttpOutputStream httpOutputStream;
	private String sessionId;

	public void setPeer(String host, int port) {
		peerHost = host;
		peerPort = port;
	}

	public void setSessionId(String id) {
		sessionId = id;
	}

	int postCount = 0;
	
	public void prepareRequestHeader(int nBytesToSend) throws IOException {

		// The millisecond timestamp gives each request a distinct URL.
		peerUrl = new URL("HTTP://" + peerHost + ":" + peerPort + uriPath + "?unique=" + System.currentTimeMillis());

		EventService.publishEvent(StartOfConnection.class, peerHost, peerPort,
				peerUrl, "POST", sessionId);

		activeConnection = (HttpURLConnection) peerUrl.openConnection();
		activeConnection.setDoInput(true);
		activeConnection.setAllowUserInteraction(true);
		activeConnection.setRequestProperty("HTTP-Version", "HTTP/1.1");
		activeConnection.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded; charset=UTF8");
		activeConnection.setRequestProperty("Connection", "Keep-Alive");
		activeConnection.setRequestProperty("Proxy-Connection", "Keep-Alive");
		activeConnection.setConnectTimeout(10 * 1000);
		activeConnection.setReadTimeout(30 * 1000);
		// small payloads travel base64 encoded in a cookie of a GET request
		if (nBytesToSend < GET_THRESHOLD) {
			method = HttpMethod.GET;
			activeConnection.setRequestMethod("GET");
			httpOutputStream = new HttpOutputStream();
			activeOutputStream = null;
		} else {
			method = HttpMethod.POST;
			activeConnection.setDoOutput(true);
			activeConnection.setRequestMethod("POST");
			// Fixed-length mode requires exactly nBytesToSend bytes to be written before the
			// response is read; fewer or more makes the request fail.
			activeConnection.setFixedLengthStreamingMode(nBytesToSend);
			// POST connects here to open the body stream; GET waits until finishRequest, when the
			// cookie is known.
			activeConnection.connect();
			httpOutputStream = null;
			activeOutputStream = new BufferedOutputStream(
					activeConnection.getOutputStream());
		}
	}

	/**
	 * For GET the buffered bytes become the Cookie header, which must be set before connect(). For
	 * POST the body is flushed. Both write streams are then cleared, so writes fail until the next
	 * prepareRequestHeader.
	 */
	public void finishRequest() throws IOException {
		if (method == HttpMethod.GET) {
			httpOutputStream.flush();
			activeConnection.setRequestProperty("Cookie", COOKIE_PAYLOAD + httpOutputStream.toString());
			activeConnection.connect();
		} else {
			activeOutputStream.flush();
		}

		httpOutputStream = null;
		activeOutputStream = null;
	}

	/**
	 * Between prepareRequestHeader and finishRequest exactly one of the two streams is non-null.
	 */
	protected OutputStream getOutputStream() throws IOException {
		if (httpOutputStream != null) {
			return httpOutputStream;
		}
		return activeOutputStream;
	}

	/**
	 * Any status other than 200 is published as an event and thrown, so this never returns false.
	 */
	public boolean acceptResponseHeader() throws IOException {
		int responseCode = activeConnection.getResponseCode();
		if (responseCode != 200) {
			EventService.publishEvent(InvalidHTTPServerResponse.class,
					responseCode, activeConnection.getResponseMessage());
			throw new IOException(activeConnection.getResponseMessage());
		}
		activeInputStream = new BufferedInputStream(
				activeConnection.getInputStream());
		return true;
	}

	/**
	 * Relies on the mark/reset support of the BufferedInputStream; returns -1 before a response is
	 * accepted.
	 */
	public int peek() throws IOException {
		int peek = (-1);
		if (activeInputStream != null) {
			activeInputStream.mark(1);
			peek = read();
			activeInputStream.reset();
		}
		return peek;
	}

	/**
	 * All reads return -1 until acceptResponseHeader has opened the response stream.
	 */
	public int read() throws IOException {
		if (activeInputStream != null) {
			return activeInputStream.read();
		}
		return (-1);
	}

	public int read(byte[] dest) throws IOException {
		if (activeInputStream != null) {
			return activeInputStream.read(dest);
		}
		return (-1);
	}

	public int read(byte[] dest, int offset, int nbytes) throws IOException {
		if (activeInputStream != null) {
			return activeInputStream.read(dest, offset, nbytes);
		}
		return (-1);
	}

	public ByteBuffer readSlice(int sliceSize) throws IOException {
		return null;
	}

	public void write(int b) throws IOException {
		getOutputStream().write(b);
	}

	public void write(byte[] bytes) throws IOException {
		getOutputStream().write(bytes);
	}

	public void write(byte[] bytes, int offset, int nbytes) throws IOException {
		getOutputStream().write(bytes, offset, nbytes);
	}

	/**
	 * Returns null before prepareRequestHeader, or when the internal fields cannot be reached,
	 * since any Throwable is swallowed.
	 */
	public InetAddress getLocalInetAddress() {

		if (activeConnection == null)
			return null;

		try {
			// Reach the underlying socket through JDK internal classes
			// via reflection.

			Class<?> httpUrlConnection = Class
					.forName("sun.net.www.protocol.http.HttpURLConnection");
			Field httpF = httpUrlConnection.getDeclaredField("http");
			httpF.setAccessible(true);

			Class<?> networkClient = Class.forName("sun.net.NetworkClient");
			Field serverSocketF = networkClient
					.getDeclaredField("serverSocket");
			serverSocketF.setAccessible(true);

			Object httpClient = httpF.get(activeConnection);
			Object serverSocket = serverSocketF.get(httpClient);

			if (serverSocket instanceof Socket) {
				return ((Socket) serverSocket).getLocalAddress();
			}
		} catch (Throwable t) {
			// fall back to returning null
		}

		return null;
	}

	public String toString() {
		return "HTTP Client " + sessionId;
	}

}
