package com.weldarix.android.utils;

import java.io.IOException;
import java.util.List;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;

/**
 * JSON through Jackson 1.x. Unknown fields are skipped when reading, so properties that only
 * getters produce (such as Notification's isViewed) read back without error, and an object
 * without properties writes as {}. Failures are thrown
 * as IllegalArgumentException.
 */
public class JacksonUtils {

	private static final ObjectMapper mapper = new ObjectMapper();

	static {
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		mapper.configure(SerializationConfig.Feature.FAIL_ON_EMPTY_BEANS, false);
	}

	public static String serialize(Object object) {
		try {
			return mapper.writeValueAsString(object);
		} catch (IOException e) {
			throw new IllegalArgumentException("Can't serialize " + object, e);
		}
	}

	public static <T> T deserialize(String json, Class<T> cls) {
		try {
			return mapper.readValue(json, cls);
		} catch (IOException e) {
			throw new IllegalArgumentException("Can't deserialize " + cls.getSimpleName() + " from " + json, e);
		}
	}

	public static <T> List<T> deserializeList(String json, Class<T> cls) {
		try {
			return mapper.readValue(json, mapper.getTypeFactory().constructCollectionType(List.class, cls));
		} catch (IOException e) {
			throw new IllegalArgumentException("Can't deserialize a list of " + cls.getSimpleName() + " from " + json, e);
		}
	}
}
