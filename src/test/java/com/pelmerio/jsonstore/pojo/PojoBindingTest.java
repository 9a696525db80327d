/*
 * Saves an annotated Person, holding numbers, dates, date and time ranges, an enum, collections, a
 * map and a nested object, into a document of a SQLite store. It loads the document back into a
 * new Person and compares field by field. The serialization instruction for Person is built once
 * and used both to write the document and to read it. Keys follow the annotations: a renamed list
 * is stored under its given name and a JSON-scoped field is kept out of the document. A second
 * document checks that empty collections come back usable.
 */
package com.pelmerio.jsonstore.pojo;

import static org.junit.jupiter.api.Assertions.*;

import com.pelmerio.commons.serialize.annotations.Serialize;
import com.pelmerio.commons.serialize.annotations.SerializeObject;
import com.pelmerio.commons.serialize.annotations.SerializeScope;
import com.pelmerio.commons.util.datetime.DateOnly;
import com.pelmerio.commons.util.datetime.DateOnlyRange;
import com.pelmerio.commons.util.datetime.DateRange;
import com.pelmerio.commons.util.datetime.TimeOnly;
import com.pelmerio.commons.util.datetime.TimeOnlyRange;
import com.pelmerio.config.jsonstore.JsonDbSqlite;
import com.pelmerio.jsonstore.Document;
import com.pelmerio.jsonstore.Session;
import com.pelmerio.jsonstore.Store;
import com.pelmerio.jsonstore.pojo.impl.PojoDocumentIntrospectorAnnotationImpl;
import com.pelmerio.jsonstore.sql.impl.full.LocalFullJsonDBServerImpl;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An annotated object written into a document of a SQLite store, saved, loaded and read back.
 */
public class PojoBindingTest {

	public enum Color { RED, GREEN }

	@SerializeObject
	public static class Address {
		@Serialize String city;
		@Serialize int zip;
	}

	@SerializeObject
	public static class Person {
		@Serialize String name;
		@Serialize int age;
		@Serialize double height;
		@Serialize boolean active;
		@Serialize Date born;
		@Serialize DateOnly day;
		@Serialize DateOnlyRange days;
		@Serialize DateRange period;
		@Serialize TimeOnly time;
		@Serialize TimeOnlyRange hours;
		@Serialize Color color;
		/**
		 * Stored under the key tagList and not tags, which the test checks on the loaded document.
		 */
		@Serialize(name="tagList") List<String> tags;
		@Serialize Set<Integer> numbers;
		@Serialize Set<Double> weights;
		@Serialize Map<String,Integer> counts;
		@Serialize Address address;
		/**
		 * With JSON scope this field is not written to the store document: it is absent after load
		 * and reads back null.
		 */
		@Serialize(scope=SerializeScope.JSON) String secret;
		public void setAddress(Address address) {
			this.address = address;
		}
	}

	@TempDir
	Path dir;

	@Test
	void objectSavedAndReadBack() throws Exception {
		Person p = new Person();
		// The Date carries milliseconds, so equality after loading shows that the stored value
		// keeps them.
		p.name = "Ann"; p.age = 42; p.height = 1.68; p.active = true; p.born = new Date(1700000000123L);
		// A leap day, compared after loading through its text.
		p.day = DateOnly.parse("2024-02-29");
		p.days = DateOnlyRange.parse("2024-01-01/2024-12-31");
		p.period = DateRange.parse("2024-01-01T10:00:00.000Z/2024-01-02T11:30:00.000Z");
		p.time = TimeOnly.parse("08:15:30");
		p.hours = TimeOnlyRange.parse("09:00:00/17:30:00");
		p.color = Color.GREEN;
		p.tags = Arrays.asList("a", "b");
		p.numbers = new HashSet<Integer>(Arrays.asList(1, 2, 3));
		p.weights = new HashSet<Double>(Arrays.asList(1.0, 2.5));
		// A mutable map copied from Map.of; the map comparison after loading does not depend on
		// entry order.
		p.counts = new LinkedHashMap<String,Integer>(Map.of("x", 1, "y", 2));
		p.address = new Address(); p.address.city = "Paris"; p.address.zip = 75001;
		p.secret = "not for the store";

		JsonDbSqlite bean = new JsonDbSqlite();
		bean.setFile(dir.resolve("pojo.db").toString());
		LocalFullJsonDBServerImpl server = new LocalFullJsonDBServerImpl(bean.createSqlContext());
		Session session = server.createSystemSession(null);
		try {
			session.deployDatabase("pojodb", "{\"label\":\"Pojo\",\"version\":1,\"stores\":{\"people\":{}}}", 0);
			Store store = session.getDatabase("pojodb").getStore("people");
			// Built from the annotations of Person, and then used both for writing and for
			// reading.
			DocumentSerializationInstruction inst = PojoDocumentIntrospectorAnnotationImpl.get().getSerializationInstruction(Person.class);
			// Writes the fields into a new document with unid ann and saves it; the load that
			// follows relies on that save.
			inst.save(p, store.newDocument("ann"));

			Document doc = store.loadDocument("ann");
			assertFalse(doc.has("secret"));
			assertTrue(doc.has("tagList"));
			// Fills the Person instance passed in and returns it, hence the cast.
			Person q = (Person)inst.processDocument2Pojo(doc, new Person());

			assertEquals(p.name, q.name);
			assertEquals(p.age, q.age);
			assertEquals(p.height, q.height);
			assertEquals(p.active, q.active);
			assertEquals(p.born, q.born);
			// The date and time classes have no equals: their text is their value
			assertEquals(p.day.toString(), q.day.toString());
			assertEquals(p.days.toString(), q.days.toString());
			assertEquals(p.period.toString(), q.period.toString());
			assertEquals(p.time.toString(), q.time.toString());
			assertEquals(p.hours.toString(), q.hours.toString());
			assertEquals(p.color, q.color);
			assertEquals(p.tags, q.tags);
			assertEquals(p.numbers, q.numbers);
			assertEquals(p.weights, q.weights);
			assertEquals(p.counts, q.counts);
			assertEquals("Paris", q.address.city);
			assertEquals(75001, q.address.zip);
			assertNull(q.secret);

			// Empty stored collections load as collections the POJO can fill
			Person e = new Person();
			e.tags = new ArrayList<String>();
			e.numbers = new HashSet<Integer>();
			e.counts = new LinkedHashMap<String,Integer>();
			inst.save(e, store.newDocument("empty"));
			Person f = (Person)inst.processDocument2Pojo(store.loadDocument("empty"), new Person());
			// These calls throw if the loaded collections come back null or unmodifiable, so
			// passing them is the check.
			f.tags.add("a");
			f.numbers.add(1);
			f.counts.put("x", 1);
		} finally {
			// The session and the server are closed even when an assertion fails, which releases
			// the SQLite file in the temporary folder.
			session.close();
			server.close();
		}
	}
}
