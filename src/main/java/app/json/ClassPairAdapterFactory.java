/*
 * Gson factory that returns one fixed adapter when the requested raw type is exactly either of two
 * classes. Otherwise it returns null, so Gson moves on to its next factory. Subclasses never
 * match, because the comparison uses identity.
 */
package app.json;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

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
		Class<? super T> requestedType = type.getRawType();
		if (requestedType != exactClass && requestedType != alternateClass) {
			return null;
		}
		// This cast is unchecked, so the same delegate instance is returned for both classes and
		// must handle each of them.
		return (TypeAdapter<T>) delegate;
	}

	@Override
	public final String toString() {
		return "Factory[type=" + alternateClass.getName() + "+" + exactClass.getName() + ",adapter=" + delegate + "]";
	}
}
