/*
 * Servlet input stream that can replay the bytes read since mark. While marked, each byte read is
 * also recorded. Reset turns that record into a buffer, which later reads serve first before going
 * back to the wrapped stream.
 */
package br.com.meldaria.dwf.controller.servlet;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletInputStream;

public class InputStreamDwr extends ServletInputStream {

	private InputStream inputStream;
	private StringBuffer bufferMark;
	private int lidos, posMark, posSalva, posCorrente;
	private boolean marked, leDoBuffer;
	private byte[] bufferLido;

	public InputStreamDwr(InputStream inputStream) {

		this.inputStream = inputStream;
		this.bufferMark = new StringBuffer();
		this.lidos = -1;
		this.marked = false;
		this.leDoBuffer = false;
		this.posSalva = -1;
		this.posCorrente = -1;
		this.posMark = -1;
		this.bufferLido = null;

	}

	@Override
	public synchronized void mark(int readlimit) {
		this.marked = true;
		this.posSalva = this.lidos < 0 ? 0 : this.lidos;
		this.posCorrente = this.posSalva;
	}

	@Override
	public boolean markSupported() {
		return true;
	}

	@Override
	public int read() throws IOException {
		int b = -1;
		lidos++;
		try {
			if (this.leDoBuffer && this.bufferLido != null && this.posCorrente < this.bufferLido.length) {
				// Masking gives 0..255, the same range InputStream.read uses for data bytes.
				b = this.bufferLido[this.posCorrente] & 0xFF;
				this.posCorrente++;
			} else {
				b = inputStream.read();
			}

			if (this.marked) {
				this.bufferMark.append((char) b);
			}

			return b;
		} catch (IOException e) {
			// A failed read is not counted.
			lidos--;
			throw e;
		}
	}

	@Override
	public synchronized void reset() throws IOException {
		this.marked = false;
		// ISO-8859-1 maps chars 0..255 one to one to bytes, so replayed data bytes equal the
		// recorded ones; e.g. mark, read 0x41 and 0x42, reset: the next two reads return them, and
		// the third reads the wrapped stream.
		this.bufferLido = this.bufferMark.toString().getBytes("ISO-8859-1");
		this.bufferMark.delete(0, this.bufferMark.length());
		this.posMark = lidos;
		this.lidos = -1;
		this.leDoBuffer = true;
		this.posCorrente = 0;
	}

}
