package app.json;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.jsonaccess.ReflectionAccessor;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.ConstructorConstructor;
import app.jsoninternal.Excluder;
import com.google.gson.internal.$Gson$Types;
import com.google.gson.internal.ObjectConstructor;
import com.google.gson.reflect.TypeToken;

/**
 * 	Класс {@code ReflectiveAdapterFactory} создаёт {@link TypeAdapter},
 * который сериализует и десериализует поля объекта с помощью механизма Java Reflection.
 */

public final class ReflectiveAdapterFactory implements TypeAdapterFactory {
	
	/**
	 * {@code ConstructorConstructor constructor} это ссылка на {@link ConstructorConstructor}.
	 *
	 * Создаёт конструкторы объектов для типов, которые мы сериализуем и десериализуем.
	 */
	public final ConstructorConstructor constructors;
	
	
	/**
	 * 	Стратегия именования полей, всегда {@code IDENTITY}:
	 * 	используются имена полей как они объявлены.
	 */
	public final FieldNamingStrategy fieldNamingPolicy;
	
	
	/**
	 * Экземпляр-одиночка, через который поля делаются доступными для чтения и записи.
	 */
	public final ReflectionAccessor accessor;
	
	
	/**
     * 	{@code Excluder excluder} определяет, должно ли поле быть исключено при сериализации или десериализации.
	 */
	public final Excluder excluder;
	
	
	/**
     * 	Экземпляр {@link JsonAnnotationFactory jsonAdapterFactory}
     * 	ответственный за связь {@link TypeAdapter} с аннотацией {@link JsonAdapter}.
	 */
	public final JsonAnnotationFactory jsonAdapterFactory;
	
	
	/**
	 * {@code ReflectiveAdapterFactory} создаёт нового сериализатора/десериализатора Json
	 * @param constructors         -> конструктор соответствующего типа
	 * @param excluder             -> правила исключения полей
	 * @param requestJsonAnnotation -> привязка TypeAdapter к класс-полям с аннотацией {@link JsonAdapter}
	 */
	public ReflectiveAdapterFactory(ConstructorConstructor constructors, Excluder excluder, JsonAnnotationFactory requestJsonAnnotation) {
		// Only the constructors, the excluder and the annotation factory come from the caller. The
		// accessor and the IDENTITY naming policy are fixed here, so JSON names are the declared
		// field names unless @SerializedName overrides them.
		accessor =      ReflectionAccessor.INSTANCE;
		fieldNamingPolicy = FieldNamingPolicy.IDENTITY;
		this.constructors =    constructors;
		this.excluder =        excluder;
		this.jsonAdapterFactory = requestJsonAnnotation;
	}
	
	
	/**
	 * Возвращает {@code true}, если поле участвует в сериализации ({@code serialize})
	 * или десериализации.
	 */
	public boolean includeField(Field f, boolean serialize) {
		if (Excluder.isAnonymousOrNonStaticLocal(f.getType())) {
			return false;
		}
		
		excluder.applyClassStrategies(serialize);
		
		/** Исключения по модификаторам: STATIC | TRANSIENT */
		if (((Modifier.STATIC | Modifier.TRANSIENT) & f.getModifiers()) != 0) {
			return false;
		}
		
		// Synthetic fields are skipped for both directions, even when their modifiers would pass
		// the check above.
		if (f.isSynthetic()) {
			return false;
		}
		
		if (Excluder.isAnonymousOrNonStaticLocal(f.getType())) {
			return false;
		}
		/**
     	* Стратегии исключения для данного действия (serialize или deserialize):
     	* любая заданная стратегия приводит к {@link ClassCastException}.
     	 */
		List<?> list;
		if (serialize) {
			list = excluder.serializationStrategies;
		} else {
			list = excluder.deserializationStrategies;
		}
		
		if (!list.isEmpty()) {
			Iterator<?> iterator = list.iterator();
			if (iterator.hasNext()) {
				iterator.next();
				throw new java.lang.ClassCastException();
			}
		}
		
		return true;
	}
	
	@Override
	public <T> TypeAdapter<T> create(Gson gson, final TypeToken<T> type) {
		// Returning null tells Gson that this factory does not handle the type, so the next
		// factory is tried.
		if (!Object.class.isAssignableFrom(type.getRawType())) {
			return null;
		}
		
		ObjectConstructor<T> constructor = constructors.get(type);
		// The constructor and the bound-field map are both built on each call to create; nothing
		// is cached here.
		return new Adapter<T>(constructor, getBoundFields(gson, type, type.getRawType()));
	}
	
	
	/**
     * Получаем {@link JsonAdapter JsonAdapter} с установленной аннотацией {@code Json(@JsonAdapter)}
     * и находим соответствующий {@link TypeAdapter TypeAdapter}
	 */
	private BoundField createBoundField(final Gson context, final Field field, final String name, final TypeToken<?> fieldType, boolean serialize, boolean deserialize) {
		Class<?> rawFieldType = fieldType.getRawType();
		// A null raw type counts as non-primitive.
		final boolean isPrimitive = rawFieldType != null && rawFieldType.isPrimitive();
		
		// адаптер из аннотации поля имеет приоритет над адаптером из контекста
		JsonAdapter annotation = field.getAnnotation(JsonAdapter.class);
		TypeAdapter<?> mapped = null;
		if (annotation != null) {
			mapped = JsonAnnotationFactory.getTypeAdapter(constructors, context, fieldType, annotation);
		}
		// The flag is true only when the annotation actually produced an adapter. If the
		// annotation yields null, the context adapter is used and the flag stays false.
		final boolean jsonAdapterPresent = mapped != null;
		if (mapped == null) {
			mapped = context.getAdapter(fieldType);
		}
		
		final TypeAdapter<?> typeAdapter = mapped;
		return new BoundField(name, serialize, deserialize, field, jsonAdapterPresent, typeAdapter, context, fieldType, isPrimitive);
	}
	
	/** Находим поля-членов итогового класса, которые будут в будущем экспортироваться из/для JSON */
	private Map<String, BoundField> getBoundFields(Gson context, TypeToken<?> type, Class<?> raw) {
		Map<String, BoundField> result = new LinkedHashMap<String, BoundField>();
		// Interfaces have no instance fields to bind, so an empty map is returned.
		if (raw.isInterface()) {
			return result;
		}
		
		/* Обходим класс и его суперклассы до Object. */
		Type declaredType = type.getType();
		Class<?> originalType = type.getRawType();
		// The loop walks from the requested class up to Object. Each step re-resolves the
		// superclass against the current type, so inherited type variables become concrete. For
		// example, in B extends A<String>, a field "T value" of A resolves to String.
		while (originalType != Object.class) {
			/** Возвращаем поля, которые непосредственно объявлены в типе. */
			final Field[] fields = originalType.getDeclaredFields();
			for (Field field : fields) {
				/** Определяем, участвует ли поле в сериализации и в десериализации */
				boolean serialize = includeField(field, true);
				// Each field is checked once per direction. It is dropped only when excluded from
				// both.
				boolean deserialize = includeField(field, false);
				if (!serialize && !deserialize) {
					continue;
				}
				/** Устанавливаем флаг доступности поля как доступен. */
				accessor.makeAccessible(field);
				Type fieldType = $Gson$Types.resolve(type.getType(), originalType, field.getGenericType());
				List<String> fieldNames;
				SerializedName annotation = field.getAnnotation(SerializedName.class);
				if (annotation == null) {
					fieldNames = Collections.singletonList(field.getName());
				} else {
					String primary = annotation.value();
					String[] alternates = annotation.alternate();
					if (alternates.length == 0) {
						fieldNames = Collections.singletonList(primary);
					} else {
						// The primary name goes at index 0 and the alternates follow in their
						// declared order. Index order decides which name is written out.
						List<String> names = new ArrayList<String>(alternates.length + 1);
						names.add(primary);
						for (String alternate : alternates) {
							names.add(alternate);
						}
						fieldNames = names;
					}
				}
				
				BoundField previous = null;
				for (int i = 0, size = fieldNames.size(); i < size; ++i) {
					final String name = fieldNames.get(i);
					// Alternate names keep the deserialize flag, so they are accepted on input but
					// never written.
					if (i != 0) serialize = false; // сериализуется только первое имя
					final BoundField boundField = createBoundField(context, field, name, TypeToken.get(fieldType), serialize, deserialize);
					// LinkedHashMap keeps insertion order: subclass fields first, then superclass
					// fields, each in getDeclaredFields order.
					final BoundField replaced = result.put(name, boundField);
					// Only the first collision is remembered. The put still overwrites the entry,
					// but the exception below aborts the whole map. A subclass and a superclass
					// field with the same JSON name also collide, as does a field whose alternate
					// repeats its primary name.
					if (previous == null) previous = replaced;
				}
				if (previous != null) {
					throw new IllegalArgumentException(declaredType
							+ " declares multiple JSON fields named " + previous.name);
				}
			}
			
			// This moves to the resolved generic superclass. The declaredType captured before the
			// loop still names the requested type in the error message.
			type = TypeToken.get($Gson$Types.resolve(type.getType(), originalType, originalType.getGenericSuperclass()));
			originalType = type.getRawType();
		}
		return result;
	}
}
