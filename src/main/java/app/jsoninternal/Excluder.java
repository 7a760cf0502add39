package app.jsoninternal;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.ExclusionStrategy;

/** Правила исключения полей: списки стратегий для сериализации и десериализации. */
public final class Excluder {
	public final List<ExclusionStrategy> serializationStrategies = new ArrayList<ExclusionStrategy>();
	public final List<ExclusionStrategy> deserializationStrategies = new ArrayList<ExclusionStrategy>();

	/** Анонимный класс или нестатический локальный класс. */
	public static boolean isAnonymousOrNonStaticLocal(Class<?> clazz) {
		return clazz.isAnonymousClass() || clazz.isLocalClass() && !Modifier.isStatic(clazz.getModifiers());
	}

	/** Возвращает {@code true}, если для данного направления заданы стратегии. */
	public boolean applyClassStrategies(boolean serialize) {
		return !(serialize ? serializationStrategies : deserializationStrategies).isEmpty();
	}
}
