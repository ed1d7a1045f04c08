package com.talveno.jsf.services.protocoltunnel.handlers;

import com.talveno.jsf.services.event.InstrumentedInputStream;
import com.talveno.jsf.services.event.StreamType;
import com.talveno.jsf.services.protocoltunnel.AcceptedConnection;
import com.talveno.jsf.services.protocoltunnel.ProtocolService;
import com.talveno.jsf.services.protocoltunnel.versions.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpServerProtocolHandler implements ServerProtocolHandler {

	/**
	 * Prebuilt header pieces. Callers take slice() so each response gets its own position and the
	 * shared buffers are never consumed.
	 */
	public static final ByteBuffer HTTP_200_OK;
	public static final ByteBuffer KEEP_ALIVE;
	public static final ByteBuffer CONNECTION_CLOSE;
	public static final ByteBuffer HTTP_HEADERS_END;

	static {
		byte[] tmp;

		tmp = "HTTP/1.1 200 OK\r\n".getBytes();
		HTTP_200_OK = ByteBuffer.allocateDirect(tmp.length);
		HTTP_200_OK.put(tmp);
		HTTP_200_OK.flip();

		tmp = ("Keep-Alive: timeout=" + ProtocolService.MAX_KEEPALIVE + ", max=1000\r\nConnection: Keep-alive\r\n")
				.getBytes();
		KEEP_ALIVE = ByteBuffer.allocateDirect(tmp.length);
		KEEP_ALIVE.put(tmp);
		KEEP_ALIVE.flip();

		tmp = "Connection: Close\r\n".getBytes();
		CONNECTION_CLOSE = ByteBuffer.allocateDirect(tmp.length);
		CONNECTION_CLOSE.put(tmp);
		CONNECTION_CLOSE.flip();

		tmp = "\r\n".getBytes();
		HTTP_HEADERS_END = ByteBuffer.allocateDirect(tmp.length);
		HTTP_HEADERS_END.put(tmp);
		HTTP_HEADERS_END.flip();

	}

	private AcceptedConnection acceptedConnection;
	private HttpMethod method;
	private boolean proxied;
	private InstrumentedInputStream putbackInput;

	public void setAcceptedConnection(AcceptedConnection con) {
		acceptedConnection = con;
	}

	/**
	 * Matches a request line such as "POST /talveno/tunnel/v2/http?unique=1 HTTP/1.1"; the
	 * unescaped dot matches any character.
	 */
	protected static Pattern httpHeaderPattern = Pattern
			.compile("(\\w+) (\\S+) HTTP/(\\d+).(\\d+)");

	/**
	 * Returns false on end of stream, on a method other than GET or POST, on a path outside
	 * uriPath, or on too many header lines.
	 */
	public boolean acceptRequestHeader() throws IOException {
		String input = readLineFromEncodedInputStream();
		if (input == null) {
			return false;
		}

		Matcher matcher = httpHeaderPattern.matcher(input);
		if (matcher.matches() && matcher.groupCount() == 4) {

			if (!matcher.group(1).equalsIgnoreCase("GET") && !matcher.group(1).equalsIgnoreCase("POST")
					|| !matcher.group(2).startsWith(HttpClientProtocolHandler.uriPath)) {
				return false;
			}
		} else {
			return false;
		}
		if (matcher.group(1).equalsIgnoreCase("GET")) {
			method = HttpMethod.GET;
		} else {
			method = HttpMethod.POST;
		}
		proxied = false;

		ByteArrayInputStream decodedInputStream = null;

		// The count includes the blank terminator; a 21st header line returns false before the
		// end-of-header test.
		int maxHeaderLines = 20;
		do {
			input = readLineFromEncodedInputStream();
			// End of stream inside the headers still accepts the request.
			if (input == null)
				break;
			// Any line containing "Via:" marks the request as proxied, which makes POST responses
			// use Connection: Close.
			if ( input.contains("Via:") ) {
				proxied = true;
			}
			// Only the first crumb starting with "p=" is decoded. A later Cookie line replaces an
			// earlier payload.
			if (method == HttpMethod.GET && input.startsWith("Cookie: ")) {
				String cookiePayload = input.substring("Cookie: ".length());
				String[] cookieCrumbs = cookiePayload.split(";");

				for (String crumb : cookieCrumbs) {
					crumb = crumb.trim();
					if (crumb.startsWith(HttpClientProtocolHandler.COOKIE_PAYLOAD)) {
						String base64payload = crumb.substring(
								HttpClientProtocolHandler.COOKIE_PAYLOAD.length()).trim();
						byte[] payload = Base64.decode(base64payload,
								24);
						decodedInputStream = new ByteArrayInputStream(payload);
						break; // break out of cookie crumb loop
					}
				}
			}

			if (maxHeaderLines-- == 0) {
				return false;
			}
		} while (!input.equals("")); // stops if we have reached end of
										// HTTP header
		if (decodedInputStream != null) {
			// Later reads come from the decoded cookie bytes first, then from the connection.
			setPutbackEncodedInputStream(decodedInputStream, "Cookie");
		}
		return true;
	}

	protected void setPutbackEncodedInputStream(InputStream input,
			String stremIdPrefix) {
		putbackInput = new InstrumentedInputStream(new BufferedInputStream(
				input), StreamType.WRAPPED, this, stremIdPrefix + ":");
	}

	public void finishResponse() throws IOException {
		if (proxied) {
		}
	}

	/**
	 * All header pieces go out in one gather write. Content-length must equal the body bytes
	 * written afterwards.
	 */
	public void prepareResponseHeader(int nBytesToReturn) throws IOException {
		ByteBuffer[] scatter = new ByteBuffer[4];
		scatter[0] = HTTP_200_OK.slice();
		scatter[1] = ByteBuffer.wrap(("Content-length: " + nBytesToReturn + "\r\n")
				.getBytes());
		if (proxied && method == HttpMethod.POST) {
			scatter[2] = CONNECTION_CLOSE.slice();
		} else {
			scatter[2] = KEEP_ALIVE.slice();
		}
		scatter[3] = HTTP_HEADERS_END.slice();
		acceptedConnection.write(scatter);
	}

	/**
	 * Reads drain the putback stream first and drop it once available() is 0; after that the
	 * connection is read directly.
	 */
	protected String readLineFromEncodedInputStream() throws IOException {

		if (putbackInput != null && putbackInput.available() > 0) {
			return putbackInput.readLine();
		} else {
			putbackInput = null;
			return acceptedConnection.readLine();
		}
	}

	public int peek() throws IOException {

		int peek = -1;

		if (putbackInput != null && putbackInput.available() > 0) {
			putbackInput.mark(1);
			peek = putbackInput.read();
			putbackInput.reset();
		} else {
			putbackInput = null;
			peek = acceptedConnection.peek();
		}

		return peek;
	}

	public int read() throws IOException {
		if (putbackInput != null && putbackInput.available() > 0) {
			return putbackInput.read();
		} else {
			putbackInput = null;
			return acceptedConnection.read();
		}
	}

	public int read(byte[] buffer) throws IOException {
		return read(buffer, 0, buffer.length);
	}

	public int read(byte[] buffer, int offset, int length) throws IOException {

		if (putbackInput != null && putbackInput.available() > 0) {
			return putbackInput.read(buffer, offset, length);
		} else {
			putbackInput = null;
			return acceptedConnection.read(buffer, offset, length);
		}
	}

	public ByteBuffer readSlice(int length) throws IOException {

		if (putbackInput != null && putbackInput.available() > 0) {
			byte[] buffer = new byte[length];
			// Only the bytes read belong to the slice; the cookie may hold fewer than length.
			return ByteBuffer.wrap(buffer, 0, putbackInput.read(buffer));
		} else {
			putbackInput = null;
			return acceptedConnection.slice(length);
		}
	}

	/**
	 * Only the low 8 bits of data are sent.
	 */
	public void write(int data) throws IOException {
		byte[] tmp = new byte[1];
		tmp[0] = (byte) (data);
		write(tmp);
	}

	public void write(byte[] buffer) throws IOException {
		write(buffer, 0, buffer.length);
	}

	public void write(byte[] buffer, int offset, int nbytes) throws IOException {
		acceptedConnection.write(buffer, offset, nbytes);
	}

	public String toString() {
		return acceptedConnection.toString();
	}

	public void close() {
		acceptedConnection.close();
	}
}
