package app.json;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

/**
 * Фабрика адаптера {@link TypeAdapter}; вид сопоставления задаётся <code>matchKind</code>:
 * <br> 0 -> точное совпадение класса
 * <br> 1 -> класс или его подкласс
 * <br> иначе -> совпадение {@link TypeToken}
 *
 */
public final class MatchingTypeAdapterFactory implements TypeAdapterFactory {
	
	/** Вид сопоставления: 0, 1 или иное значение */
	public final int matchKind;
	/** Значение для сопоставления:
	 *  0 -> Class
	 *  1 -> Class (вся иерархия)
	 *  иначе -> TypeToken
	 *  */
	public final Object matchValue;
	/** Возвращаемый адаптер */
	public final TypeAdapter<?> delegate;


	/**
	 * matchValue must be a Class for kinds 0 and 1 and a TypeToken for any other kind. A value of
	 * the wrong kind makes create and toString throw ClassCastException.
	 */
	public MatchingTypeAdapterFactory(Object matchValue, TypeAdapter<?> delegate, int matchKind) {
		this.matchKind = matchKind;
		this.matchValue = matchValue;
		this.delegate = delegate;
	}


	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override
	public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
		switch (matchKind) {
		/** Точное совпадение класса */
		case 0:
			// This is a reference comparison, so subclasses of matchValue do not match this kind.
			return type.getRawType() == (Class<?>) matchValue ? (TypeAdapter<T>) delegate : null;

		/** Класс или его подкласс */
		case 1:
			Class<?> requestedType = type.getRawType();
			boolean matches = ((Class<?>) matchValue).isAssignableFrom(requestedType);
			// Hierarchy matches do not hand out the delegate directly. They get a SubtypeAdapter
			// that carries this factory and the concrete requested class.
			return !matches ? null : new SubtypeAdapter<T>(this, requestedType);

		/** Совпадение TypeToken */
		default:
			// Only TypeToken equality is tested here; no class hierarchy is considered.
			return type.equals((TypeToken<?>) matchValue) ? (TypeAdapter<T>) delegate : null;
		}
	}

	@Override
	public String toString() {
		switch (matchKind) {
		case 0:
			return "Factory[type=" + ((Class<?>) matchValue).getName() + ",adapter=" + delegate + "]";
		case 1:
			return "Factory[typeHierarchy=" + ((Class<?>) matchValue).getName() + ",adapter=" + delegate + "]";
		default:
			// Token-based factories fall back to the default Object description.
			return super.toString();
		}
	}

}
