package com.renvivex.network.decoder;

import com.renvivex.utils.F;

import java.lang.reflect.Type;

/**
 * Decodes a JSON body with Gson into a class or a generic type (TypeToken.getType()).
 */
public class GsonDecoder<T> implements Decoder {

	private Type type;

	public GsonDecoder(Class<T> clazz) {
		this.type = clazz;
	}

	public GsonDecoder(Type type) {
		this.type = type;
	}

	@Override
	public Object decode(String body) {
		return F.getGson().fromJson(body, type);
	}
}
