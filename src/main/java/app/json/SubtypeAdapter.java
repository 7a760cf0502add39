package app.json;

import java.io.IOException;

import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

/** Адаптер подкласса: делегат фабрики, читающий только экземпляры запрошенного класса. */
final class SubtypeAdapter<T> extends TypeAdapter<T> {
	private final MatchingTypeAdapterFactory factory;
	private final Class<?> requestedType;

	SubtypeAdapter(MatchingTypeAdapterFactory factory, Class<?> requestedType) {
		this.factory = factory;
		this.requestedType = requestedType;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void write(JsonWriter out, T value) throws IOException {
		((TypeAdapter<T>) factory.delegate).write(out, value);
	}

	@SuppressWarnings("unchecked")
	@Override
	public T read(JsonReader in) throws IOException {
		Object result = factory.delegate.read(in);
		if (result != null && !requestedType.isInstance(result)) {
			throw new JsonSyntaxException("Expected a " + requestedType.getName() + " but was " + result.getClass().getName());
		}
		return (T) result;
	}
}
