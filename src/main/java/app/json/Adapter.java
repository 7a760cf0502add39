package app.json;

import java.io.IOException;
import java.util.Map;

import com.google.gson.TypeAdapter;
import com.google.gson.internal.ObjectConstructor;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

/** Reflective {@link TypeAdapter}: читает и пишет связанные поля объекта. */
final class Adapter<T> extends TypeAdapter<T> {
	private final ObjectConstructor<T> constructor;
	private final Map<String, BoundField> boundFields;

	Adapter(ObjectConstructor<T> constructor, Map<String, BoundField> boundFields) {
		this.constructor = constructor;
		this.boundFields = boundFields;
	}

	@Override
	public T read(JsonReader in) throws IOException {
		if (in.peek() == JsonToken.NULL) {
			in.nextNull();
			return null;
		}
		T instance = constructor.construct();
		in.beginObject();
		while (in.hasNext()) {
			BoundField field = boundFields.get(in.nextName());
			// Unknown names and names not deserialized are skipped.
			if (field == null || !field.deserialized) {
				in.skipValue();
			} else {
				field.read(in, instance);
			}
		}
		in.endObject();
		return instance;
	}

	@Override
	public void write(JsonWriter out, T value) throws IOException {
		if (value == null) {
			out.nullValue();
			return;
		}
		out.beginObject();
		for (BoundField field : boundFields.values()) {
			field.write(out, value);
		}
		out.endObject();
	}
}
