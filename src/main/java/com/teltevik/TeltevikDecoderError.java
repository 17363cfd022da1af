package com.teltevik;

/**
 * Why a decode failed: a message and, when one was caught, the exception.
 */
public class TeltevikDecoderError {
	private final String mMessage;
	private final Exception mException;

	public TeltevikDecoderError(String message, Exception exception) {
		mMessage = message;
		mException = exception;
	}

	@Override
	public String toString() {
		return mException == null ? mMessage : mMessage + " (" + mException + ")";
	}
}
