/*
 * Wraps an HTTP entity so that sending its body reports progress. writeTo gives the wrapped entity
 * a counting stream, which forwards each write to the real stream and then calls the callback with
 * the running byte total. The entity is also kept in a static field, and the nested stream reads
 * its total length from there, so that value always comes from the most recently built wrapper.
 */
package com.melnoza.melnoza.managers.serverapi;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

class ProgressHttpEntityWrapper extends HttpEntityWrapper {

	private final ProgressCallback progressCallback;
	private static HttpEntity entity;

	public ProgressHttpEntityWrapper(final HttpEntity entity, final ProgressCallback progressCallback) {
		super(entity);
		this.entity = entity;
		this.progressCallback = progressCallback;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		// If out is already a counting stream it is used as is, so nested wrappers do not count
		// each byte twice.
		this.wrappedEntity.writeTo(out instanceof ProgressFilterOutputStream ? out :
						new ProgressFilterOutputStream(out, this.progressCallback, getContentLength())
		);
	}

	public static interface ProgressCallback {
		public void progress(float progress);
	}


	static class ProgressFilterOutputStream extends FilterOutputStream {

		private final ProgressCallback progressCallback;
		private long transferred;
		private long totalBytes;

		ProgressFilterOutputStream(final OutputStream out,
								final ProgressCallback progressCallback,
								final long totalBytes) {
			super(out);
			this.progressCallback = progressCallback;
			this.transferred = 0;
			this.totalBytes = entity.getContentLength();
		}

		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
			// After writes of 4096 and 100 bytes, the callback sees 4096 and then 4196.
			this.transferred += len;
			this.progressCallback.progress(getCurrentProgress());
		}

		public void write(int b) throws IOException {
			out.write(b);
			this.transferred++;
			this.progressCallback.progress(getCurrentProgress());
		}

		// Reports the number of bytes written so far
		private float getCurrentProgress() {
			return this.transferred;
		}

	}
}
