package com.renvivex.network.decoder;

/**
 * Turns the body of a 2xx reply into the entity handed to the response handler.
 */
public interface Decoder {
	public Object decode(String body);
}
