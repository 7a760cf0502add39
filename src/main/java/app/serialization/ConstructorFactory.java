package app.serialization;

import com.google.gson.JsonDeserializer;
import com.google.gson.JsonSerializer;

/** Зарегистрированный древовидный адаптер: сериализатор и десериализатор, любой может быть null. */
public final class ConstructorFactory {
	public final JsonSerializer<?> serializer;
	public final JsonDeserializer<?> deserializer;

	public ConstructorFactory(JsonSerializer<?> serializer, JsonDeserializer<?> deserializer) {
		this.serializer = serializer;
		this.deserializer = deserializer;
	}
}
