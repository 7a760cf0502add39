package app.json;

import app.jsonapi.Gson;
import app.jsonapi.TypeAdapter;
import app.jsonapi.TypeAdapterFactory;
import app.jsonreflect.TypeToken;

/** Фабрика, возвращающая один адаптер для любого из двух классов.
 */
public final class ClassPairAdapterFactory implements TypeAdapterFactory {
	public final Class<?> exactClass;
	public final Class<?> alternateClass;
	public final TypeAdapter<?> delegate;

	public ClassPairAdapterFactory(Class<?> exactClass, Class<?> alternateClass, TypeAdapter<?> delegate) {
		this.exactClass = exactClass;
		this.alternateClass = alternateClass;
		this.delegate = delegate;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override
	public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
		Class<? super T> requestedType = type.rawType;
		// Both checks are reference comparisons, so a subclass of either class gets null and the
		// next factory is tried.
		if (requestedType != exactClass && requestedType != alternateClass) {
			return null;
		}
		return (TypeAdapter<T>) delegate;
	}

	@Override
	public final String toString() {
		// The alternate class is printed before the exact class.
		return "Factory[type=" + alternateClass.getName() + "+" + exactClass.getName() + ",adapter=" + delegate + "]";
	}
}
