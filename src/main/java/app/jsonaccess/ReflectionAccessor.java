package app.jsonaccess;

import java.lang.reflect.Field;

/** Экземпляр-одиночка, делающий поля доступными через reflection. */
public final class ReflectionAccessor {
	public static final ReflectionAccessor INSTANCE = new ReflectionAccessor();

	public void makeAccessible(Field field) {
		field.setAccessible(true);
	}
}
