package com.talveno.jsf.services.protocoltunnel.handlers;

import com.talveno.jsf.services.protocoltunnel.versions.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * GET mode collects raw bytes and writes them base64 encoded into output only on flush; POST mode
 * passes bytes straight through.
 */
public class HttpOutputStream extends OutputStream {

	private ByteArrayOutputStream holding;
	private OutputStream output;
	private HttpMethod method;

	public HttpOutputStream() {
		this(new ByteArrayOutputStream(), HttpMethod.GET);
	}

	public HttpOutputStream(OutputStream output) {
		this(output, HttpMethod.POST);
	}

	HttpOutputStream(OutputStream output, HttpMethod method) {
		this.output = output;
		this.method = method;
		this.holding = new ByteArrayOutputStream();
	}

	@Override
	public void write(int data) throws IOException {
		if (method == HttpMethod.GET) {
			holding.write(data);
		} else {
			output.write(data);
		}
	}

	@Override
	public void close() throws IOException {
		output.close();
	}

	@Override
	public void flush() throws IOException {
		if (method == HttpMethod.GET) {
			// write data base64 encoded
			byte[] buf = holding.toByteArray();
			// Flush once per request: holding is not cleared, so each flush encodes everything
			// written so far.
			output.write(Base64.encodeBytes(buf, 0, buf.length,
					24).getBytes());
		}
		output.flush();
	}

	@Override
	public void write(byte[] data, int off, int len) throws IOException {
		if (method == HttpMethod.GET) {
			holding.write(data, off, len);
		} else {
			output.write(data, off, len);
		}
	}

	@Override
	public void write(byte[] data) throws IOException {
		write(data, 0, data.length);
	}

	/**
	 * For GET this yields the encoded text because output is the ByteArrayOutputStream created by
	 * the no-arg constructor.
	 */
	public String toString() {
		return output.toString();
	}

}
