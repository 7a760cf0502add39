package app.json;

import java.io.IOException;
import java.lang.reflect.Field;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

/** Поле класса, связанное с JSON-именем и своим {@link TypeAdapter}. */
final class BoundField {
	public final String name;
	final boolean serialized;
	final boolean deserialized;
	private final Field field;
	private final TypeAdapter<?> typeAdapter;
	private final boolean isPrimitive;

	// jsonAdapterPresent, context and fieldType are not needed: the field is always handled by typeAdapter.
	BoundField(String name, boolean serialized, boolean deserialized, Field field, boolean jsonAdapterPresent,
			TypeAdapter<?> typeAdapter, Gson context, TypeToken<?> fieldType, boolean isPrimitive) {
		this.name = name;
		this.serialized = serialized;
		this.deserialized = deserialized;
		this.field = field;
		this.typeAdapter = typeAdapter;
		this.isPrimitive = isPrimitive;
	}

	void read(JsonReader in, Object owner) throws IOException {
		Object value = typeAdapter.read(in);
		// A null is never set into a primitive field.
		if (value == null && isPrimitive) {
			return;
		}
		try {
			field.set(owner, value);
		} catch (IllegalAccessException e) {
			throw new JsonIOException(e);
		}
	}

	@SuppressWarnings("unchecked")
	void write(JsonWriter out, Object owner) throws IOException {
		if (!serialized) {
			return;
		}
		Object value;
		try {
			value = field.get(owner);
		} catch (IllegalAccessException e) {
			throw new JsonIOException(e);
		}
		out.name(name);
		((TypeAdapter<Object>) typeAdapter).write(out, value);
	}
}
