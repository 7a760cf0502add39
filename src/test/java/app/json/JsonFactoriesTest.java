/*
 * Checks the adapter factories of this package by plugging them into a real Gson and comparing the
 * JSON it writes and the objects it reads. The nested classes supply a small hierarchy (Base with
 * Sub and Alt), generic holders (Box, A) and field-binding cases (B, Dup). tag builds a stub
 * adapter whose output names the factory that answered. Each test either registers factories on a
 * GsonBuilder or calls one factory's create directly. The results show which types each factory
 * accepts and which fall through to Gson's own adapters.
 */
package app.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import app.jsoninternal.Excluder;
import app.serialization.ConstructorFactory;

/** Tests of the JSON adapter factories on real Gson. */
public class JsonFactoriesTest {

	static class Base {}
	static class Sub extends Base {}
	static class Alt extends Base {}

	/**
	 * Generic holder used to tell a match on the raw type Box from a match on the parameterized
	 * Box<String>.
	 */
	static class Box<T> {
		T v;
	}

	static class A<T> {
		T value;
	}

	/**
	 * Inherits a generic field from A<String>, so value is written and read as a String; s is
	 * static and t transient, so neither is bound, as the test shows.
	 */
	static class B extends A<String> {
		static int s = 1;
		transient int t = 2;
		@SerializedName(value = "n", alternate = {"m"}) int number;
		@JsonAdapter(Upper.class) String code;
	}

	/**
	 * Both fields end up with the JSON name a, which the reflective factory rejects when the
	 * adapter is created.
	 */
	static class Dup {
		int a;
		@SerializedName("a") int b;
	}

	/** Writes upper case, reads lower case. */
	static class Upper extends TypeAdapter<String> {
		@Override public void write(JsonWriter out, String value) throws IOException {
			out.value(value.toUpperCase());
		}

		@Override public String read(JsonReader in) throws IOException {
			return in.nextString().toLowerCase();
		}
	}

	/** Writes a fixed tag; reads by skipping the value and returning a fixed object. */
	private static TypeAdapter<Object> tag(String tag, Object read) {
		return new TypeAdapter<Object>() {
			@Override public void write(JsonWriter out, Object value) throws IOException {
				out.value(tag);
			}

			@Override public Object read(JsonReader in) throws IOException {
				// Skipping consumes the whole value whatever its shape, so the reader stays in
				// step for the caller.
				in.skipValue();
				return read;
			}
		};
	}

	@Test
	public void classPairFactoryMatchesExactlyItsTwoClasses() {
		Gson gson = new GsonBuilder().registerTypeAdapterFactory(new ClassPairAdapterFactory(Base.class, Alt.class, tag("x", null))).create();
		assertEquals("\"x\"", gson.toJson(new Base()));
		assertEquals("\"x\"", gson.toJson(new Alt()));
		// Sub extends Base but is not one of the pair, so Gson's reflective adapter writes an
		// empty object.
		assertEquals("{}", gson.toJson(new Sub()));
	}

	@Test
	public void matchingFactoryMatchesByClassHierarchyAndToken() {
		Sub sub = new Sub();
		// Gson asks the factory registered last first.
		Gson gson = new GsonBuilder()
				.registerTypeAdapterFactory(new MatchingTypeAdapterFactory(Base.class, tag("tree", sub), 1))
				.registerTypeAdapterFactory(new MatchingTypeAdapterFactory(Base.class, tag("exact", null), 0))
				.registerTypeAdapterFactory(new MatchingTypeAdapterFactory(new TypeToken<List<String>>() {}, tag("token", null), 2))
				.create();
		assertEquals("\"exact\"", gson.toJson(new Base()));
		assertEquals("\"tree\"", gson.toJson(new Sub()));
		// Reading goes through the tree factory's adapter, which returns the same sub instance
		// whatever the input.
		assertEquals(sub, gson.fromJson("0", Sub.class));
		JsonSyntaxException e = assertThrows(JsonSyntaxException.class, () -> gson.fromJson("0", Alt.class));
		// Alt is answered by the tree factory too, and its Sub result is rejected with this
		// message because it is not an Alt.
		assertEquals("Expected a " + Alt.class.getName() + " but was " + Sub.class.getName(), e.getMessage());
		assertEquals("\"token\"", gson.toJson(Arrays.asList("a"), new TypeToken<List<String>>() {}.getType()));
		// List<Integer> matches none of the three factories, so Gson's own collection adapter
		// writes it.
		assertEquals("[1]", gson.toJson(Arrays.asList(1), new TypeToken<List<Integer>>() {}.getType()));
	}

	@Test
	public void singleTypeFactoryUsesTreeAdapter() {
		JsonSerializer<Box<?>> serializer = (src, type, context) -> context.serialize("box " + src.v);
		JsonDeserializer<Box<?>> deserializer = (json, type, context) -> {
			Box<String> box = new Box<String>();
			box.v = context.deserialize(json, String.class);
			return box;
		};
		Box<String> box = new Box<String>();
		box.v = "x";
		Type boxOfString = new TypeToken<Box<String>>() {}.getType();
		// true lets the factory claim Box<String> through its raw type, so both writing and
		// reading go through the serializer and deserializer.
		Gson raw = new GsonBuilder().registerTypeAdapterFactory(new SingleTypeAdapterFactory(
				new ConstructorFactory(serializer, deserializer), TypeToken.get(Box.class), true)).create();
		assertEquals("\"box x\"", raw.toJson(box, boxOfString));
		assertEquals("y", raw.<Box<String>>fromJson("\"y\"", boxOfString).v);
		// Not matched by raw type; with no deserializer, reading falls back to the delegate.
		Gson exact = new GsonBuilder().registerTypeAdapterFactory(new SingleTypeAdapterFactory(
				new ConstructorFactory(serializer, null), TypeToken.get(Box.class), false)).create();
		// The parameterized type is not claimed, so Gson's reflective adapter writes the field;
		// the raw Box.class below is claimed.
		assertEquals("{\"v\":\"x\"}", exact.toJson(box, boxOfString));
		assertEquals("\"box x\"", exact.toJson(box, Box.class));
		assertEquals("z", exact.fromJson("{\"v\":\"z\"}", Box.class).v);
	}

	@Test
	public void reflectiveFactoryBindsFields() throws IOException {
		// Built directly rather than registered, so create is called once with a plain Gson that
		// supplies the adapters for the field types.
		ReflectiveAdapterFactory factory = new ReflectiveAdapterFactory(
				new ConstructorConstructor(Collections.emptyMap(), true, Collections.emptyList()), new Excluder(), new JsonAnnotationFactory());
		Gson gson = new Gson();
		TypeAdapter<B> adapter = factory.create(gson, TypeToken.get(B.class));
		B b = new B();
		b.t = 5;
		b.number = 3;
		b.code = "ab";
		b.value = "v";
		// Fields are written under their serialized names, B's own before the inherited value, and
		// Upper turns ab into AB.
		assertEquals("{\"n\":3,\"code\":\"AB\",\"value\":\"v\"}", adapter.toJson(b));

		// "m" is read as an alternate name; a later null is not set into the int.
		b = adapter.fromJson("{\"m\":4,\"n\":null,\"code\":\"XY\",\"value\":5,\"t\":9,\"s\":9,\"other\":[1]}");
		assertEquals(4, b.number);
		assertEquals("xy", b.code);
		// The number 5 read into a String field comes back as the text 5; t, s and the unknown
		// other are skipped.
		assertEquals("5", b.value);
		assertEquals(2, b.t);
		assertEquals(1, B.s);
		assertNull(adapter.fromJson("null"));

		// The name clash is found when the adapter is created, before any JSON is read.
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> factory.create(gson, TypeToken.get(Dup.class)));
		assertEquals(Dup.class + " declares multiple JSON fields named a", e.getMessage());
	}
}
