package app.json;

import java.io.IOException;
import java.lang.reflect.Type;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import app.serialization.ConstructorFactory;

/** Адаптер через дерево JsonElement: сериализатор и десериализатор из {@link ConstructorFactory}. */
final class TreeTypeAdapter<T> extends TypeAdapter<T> {
	private final ConstructorFactory constructorFactory;
	private final Gson gson;
	private final TypeToken<T> type;
	private final TypeAdapterFactory skipPast;
	private final Context context = new Context();
	private TypeAdapter<T> delegate;

	TreeTypeAdapter(ConstructorFactory constructorFactory, Gson gson, TypeToken<T> type, TypeAdapterFactory skipPast) {
		this.constructorFactory = constructorFactory;
		this.gson = gson;
		this.type = type;
		this.skipPast = skipPast;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void write(JsonWriter out, T value) throws IOException {
		JsonSerializer<T> serializer = (JsonSerializer<T>) constructorFactory.serializer;
		if (serializer == null) {
			delegate().write(out, value);
		} else if (value == null) {
			out.nullValue();
		} else {
			gson.toJson(serializer.serialize(value, type.getType(), context), out);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public T read(JsonReader in) throws IOException {
		JsonDeserializer<T> deserializer = (JsonDeserializer<T>) constructorFactory.deserializer;
		if (deserializer == null) {
			return delegate().read(in);
		}
		JsonElement tree = JsonParser.parseReader(in);
		return tree.isJsonNull() ? null : deserializer.deserialize(tree, type.getType(), context);
	}

	/** Адаптер, который использовался бы без этой фабрики. */
	private TypeAdapter<T> delegate() {
		if (delegate == null) {
			delegate = gson.getDelegateAdapter(skipPast, type);
		}
		return delegate;
	}

	/** Контексты сериализации и десериализации на основе gson. */
	private final class Context implements JsonSerializationContext, JsonDeserializationContext {
		@Override
		public JsonElement serialize(Object src) {
			return gson.toJsonTree(src);
		}

		@Override
		public JsonElement serialize(Object src, Type typeOfSrc) {
			return gson.toJsonTree(src, typeOfSrc);
		}

		@Override
		public <R> R deserialize(JsonElement json, Type typeOfT) {
			return gson.fromJson(json, typeOfT);
		}
	}
}
