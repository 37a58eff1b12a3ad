package br.com.meldaria.dwf.controller.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

/**
 * After mark(), each byte read is recorded. reset() turns those bytes into a replay buffer that
 * later reads use before going back to the wrapped stream.
 */
public class InputStreamDwr extends ServletInputStream {

	private InputStream inputStream;

	private StringBuffer bufferMark;

	private byte[] bufferLido;

	private boolean leDoBuffer;

	private boolean marked;

	private int lidos;

	private int posMark;

	private int posSalva;

	private int posCorrente;

	public InputStreamDwr(final InputStream inputStream) {
		this.inputStream = inputStream;
		bufferMark = new StringBuffer();
		lidos = -1;
		marked = false;
		leDoBuffer = false;
		posSalva = -1;
		posCorrente = -1;
		posMark = -1;
		bufferLido = null;
	}

	@Override
	public synchronized void mark(final int readlimit) {
		marked = true;
		// lidos holds the index of the last byte read and is -1 before any read. The recording
		// made after the mark starts at index 0.
		posSalva = 0;
		posCorrente = posSalva;
	}

	@Override
	public boolean markSupported() {
		if (bufferLido != null && posCorrente >= bufferLido.length) {
			bufferLido = null;
		}
		return true;
	}

	@Override
	public int read() throws IOException {
		int b = -1;

		lidos++;
		try {
			if (leDoBuffer && bufferLido != null) {

				// Buffered bytes are served while posCorrente is below the buffer length. From then
				// on, reads go to the wrapped stream.
				if (posCorrente < bufferLido.length) {
					b = bufferLido[posCorrente] & 0xFF;
					posCorrente++;
				} else {
					b = inputStream.read();
				}
			} else {
				b = inputStream.read();
			}

			if (marked && b >= 0) {
				bufferMark.append((char) b);
			}

		} catch (IOException e) {
			// A failed read is not counted.
			lidos--;
			throw e;
		}

		return b;
	}

	@Override
	public synchronized void reset() throws IOException {
		marked = false;
		bufferLido = bufferMark.toString().getBytes(StandardCharsets.ISO_8859_1);
		bufferMark.delete(0, bufferMark.length());
		posMark = lidos;
		lidos = -1;
		leDoBuffer = true;
		posCorrente = posSalva;
	}

	@Override
	public boolean isFinished() {
		// isFinished and isReady always return false and setReadListener ignores the listener, so
		// only blocking reads apply.
		return false;
	}

	@Override
	public boolean isReady() {
		return false;
	}

	@Override
	public void setReadListener(ReadListener readListener) {
		
	}
}
