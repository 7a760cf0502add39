package app.json;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import app.serialization.ConstructorFactory;

/**
 * Фабрика, создающая {@link TreeTypeAdapter} для заданного {@link TypeToken}.
 *
 */
public final class SingleTypeAdapterFactory implements TypeAdapterFactory {

	public final ConstructorFactory constructorFactory;
	/** Устанавливаемый {@link TypeToken} */
	public final TypeToken<?> typeToken;
	/** Сравнивать также с исходным классом запрошенного типа */
	public final boolean matchRawType;


	public SingleTypeAdapterFactory(ConstructorFactory constructorFactory, TypeToken<?> typeToken, boolean matchRawType) {
		this.constructorFactory = constructorFactory;
		this.typeToken = typeToken;
		this.matchRawType = matchRawType;
	}

	/** Возвращаем адаптер, если запрошенный {@code type} совпадает с заданным. */
	@SuppressWarnings("unchecked")
	@Override
	public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
		// Besides an equal token, a registration for a plain class can match any parameterization
		// of it when matchRawType is set. For example, a token for Foo matches a request for
		// Foo<Bar>, because Foo<Bar> has the raw type Foo.
		boolean matches = typeToken.equals(type)
				                  || matchRawType && typeToken.getType() == type.getRawType();
		// A new TreeTypeAdapter is built on every match. A null result lets Gson move on to other
		// factories.
		return matches
				       ? new TreeTypeAdapter<T>(constructorFactory, gson, type, this) : null;
	}
}
