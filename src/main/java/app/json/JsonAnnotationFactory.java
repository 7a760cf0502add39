package app.json;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.reflect.TypeToken;

/** Находит {@link TypeAdapter} по аннотации {@link JsonAdapter}. */
public final class JsonAnnotationFactory {

	static TypeAdapter<?> getTypeAdapter(ConstructorConstructor constructors, Gson gson, TypeToken<?> type, JsonAdapter annotation) {
		Object instance = constructors.get(TypeToken.get(annotation.value())).construct();
		TypeAdapter<?> adapter;
		if (instance instanceof TypeAdapter) {
			adapter = (TypeAdapter<?>) instance;
		} else if (instance instanceof TypeAdapterFactory) {
			adapter = ((TypeAdapterFactory) instance).create(gson, type);
		} else {
			throw new IllegalArgumentException("Invalid attempt to bind an instance of " + instance.getClass().getName()
					+ " as a @JsonAdapter for " + type + ". @JsonAdapter value must be a TypeAdapter or TypeAdapterFactory.");
		}
		if (adapter != null && annotation.nullSafe()) {
			adapter = adapter.nullSafe();
		}
		return adapter;
	}
}
