package br.com.meldaria.dwf.controller.fileupload;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stream of an uploaded file item that reports to the listener: start when opened, each write, done
 * when closed, error when writing or closing fails.
 */
public class MonitoredOutputStream extends OutputStream {

	private OutputStream target;

	private OutputStreamListener listener;

	public MonitoredOutputStream(OutputStream target, OutputStreamListener listener) {
		this.target = target;
		this.listener = listener;
		this.listener.start();
	}

	public void write(byte[] b, int off, int len) throws IOException {
		try {
			target.write(b, off, len);
		} catch (IOException e) {
			listener.error(e.getMessage());
			throw e;
		}
		listener.bytesRead(len);
	}

	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	public void write(int b) throws IOException {
		try {
			target.write(b);
		} catch (IOException e) {
			listener.error(e.getMessage());
			throw e;
		}
		listener.bytesRead(1);
	}

	public void flush() throws IOException {
		target.flush();
	}

	public void close() throws IOException {
		try {
			target.close();
		} catch (IOException e) {
			listener.error(e.getMessage());
			throw e;
		}
		listener.done();
	}
}
