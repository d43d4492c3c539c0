// Stand-in for the platform's data API (com.norbero.server.data), which cannot be had here.
package com.norbero.server.data;

public class DataGenerationException extends Exception {
	private static final long serialVersionUID = 1L;

	public DataGenerationException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
