/*
 * Checks how DataSetQueryRequest turns a tree of QueryNode clauses into a query string against a
 * fixed four-field schema. The tests cover keyword, range and date leaves, the errors raised for
 * clauses or fields that do not fit, the round trip of a tree through its string queue, and date
 * handling under many threads at once. Every string is built through query. Rejections are checked
 * against the exact KDDDataServiceException message, so the wording of those messages is pinned
 * here.
 */
package gov.daltedor.csed.csiir.idr.kdd.dataservice.server.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import gov.daltedor.csed.csiir.idr.kdd.dataservice.server.exceptions.KDDDataServiceException;
import gov.daltedor.csed.csiir.idr.kdd.dataservice.server.models.DataSetQueryRequest.QueryNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class DataSetQueryRequestTest {

	/**
	 * Insertion order matters: a clause without a field is spread over the fitting fields in this
	 * order, which is why the expected strings list title before tags.
	 */
	private static final Map<String, String> SCHEMA = new LinkedHashMap<String, String>();
	static {
		SCHEMA.put("title", "java.lang.String");
		SCHEMA.put("year", "java.lang.Integer");
		SCHEMA.put("published", "java.util.Date");
		SCHEMA.put("tags", "java.util.List<java.lang.String>");
	}

	private static String query(QueryNode node) throws KDDDataServiceException {
		return new DataSetQueryRequest(node).toQueryString(SCHEMA);
	}

	/**
	 * fail sits inside the try, so an accepted node ends in an AssertionError naming the query it
	 * built; that error is not caught here, and a rejection passes only when its message matches
	 * exactly.
	 */
	private static void assertRejected(QueryNode node, String message) {
		try {
			fail("accepted: " + query(node));
		} catch (KDDDataServiceException ex) {
			assertEquals(message, ex.getMessage());
		}
	}

	@Test
	public void factoriesRejectNullClausesAndNotOfANonLeaf() throws Exception {
		QueryNode leaf = QueryNode.createKeywordNode("river");
		try {
			// The factories check their clauses at construction, before any schema is involved.
			QueryNode.createAndNode(leaf, null);
			fail();
		} catch (KDDDataServiceException ex) {
			assertEquals("QueryNode cannot have a null clause", ex.getMessage());
		}
		try {
			QueryNode.createNotNode(QueryNode.createOrNode(leaf, leaf));
			fail();
		} catch (KDDDataServiceException ex) {
			assertEquals("Unary Operators must have a Keyword, Date, or Range clause", ex.getMessage());
		}
	}

	@Test
	public void keywordGoesToEveryFieldItParsesAsOrToItsOwnField() throws Exception {
		// Without a field, a keyword lands on each String or List<String> field, ORed inside
		// parentheses, and the Integer and Date fields are left out. A keyword with a space is
		// quoted, and a reserved character is escaped, so "a+b" becomes a\+b.
		assertEquals("(title:river OR tags:river)", query(QueryNode.createKeywordNode("river")));
		assertEquals("(title:\"red river\" OR tags:\"red river\")", query(QueryNode.createKeywordNode("red river")));
		assertEquals("title:a\\+b", query(QueryNode.createKeywordNode("title", "a+b")));
		assertEquals("year:1999", query(QueryNode.createKeywordNode("year", "1999")));
		// With a named field the value must fit that field: "1999" parses for the Integer year but
		// "river" does not, and a Date field takes no keyword at all.
		assertRejected(QueryNode.createKeywordNode("nope", "river"), "field 'nope' not found");
		assertRejected(QueryNode.createKeywordNode("year", "river"), "keyword 'river' is the wrong type or format");
		assertRejected(QueryNode.createKeywordNode("published", "river"), "field 'published' is the wrong type for a keyword query");
	}

	@Test
	public void rangeGoesToEveryFieldThatParsesBothEndsOrToItsOwnField() throws Exception {
		// Of the four fields only year parses both "1990" and "2000", so the fieldless range
		// yields one clause that is still wrapped in parentheses; with a field given there are
		// none.
		assertEquals("(year:[1990 TO 2000])", query(QueryNode.createRangeNode("1990", "2000")));
		assertEquals("year:[1990 TO 2000]", query(QueryNode.createRangeNode("year", "1990", "2000")));
		assertEquals("published:[2010-03-01T00:00:00Z TO 2010-04-01T00:00:00Z]",
				query(QueryNode.createRangeNode("published", "2010-03-01T00:00:00Z", "2010-04-01T00:00:00Z")));
		// A fieldless range that no field can take is rejected as a whole, while a named field
		// reports which end failed.
		assertRejected(QueryNode.createRangeNode("1990", "x"), "range '1990' TO 'x' is an invalid range query");
		assertRejected(QueryNode.createRangeNode("year", "1990", "x"), "second range value 'x' is the wrong type or format");
		assertRejected(QueryNode.createRangeNode("title", "a", "b"), "field 'title' is the wrong type for a range query");
	}

	@Test
	public void dateCoversTheFinestUnitGiven() throws Exception {
		// The date covers the finest unit supplied. A year alone spans the whole of 2010, from its
		// start to one second before the next year, and giving hour and minute narrows it to one
		// minute. The fieldless form goes only to published, the only Date field.
		assertEquals("(published:[2010-01-01T00:00:00Z/YEAR TO 2010-01-01T00:00:00Z/YEAR+1YEAR-1SECOND])",
				query(QueryNode.createDateNode("2010", null, null, null, null)));
		assertEquals("published:[2010-03-01T00:00:00Z/MONTH TO 2010-03-01T00:00:00Z/MONTH+1MONTH-1SECOND]",
				query(QueryNode.createDateNode("published", "2010", "March", null, null, null)));
		assertEquals("published:[2010-03-05T07:30:00Z/MINUTE TO 2010-03-05T07:30:00Z/MINUTE+1MINUTE-1SECOND]",
				query(QueryNode.createDateNode("published", "2010", "3", "5", "7", "30")));
		// Years must be digits and 1899 is refused; a month is taken as a number up to 12 or as a
		// name, with "March" and, in the tree test below, "Mar" accepted but "mar" refused.
		assertRejected(QueryNode.createDateNode("1899", null, null, null, null), "year '1899' is invalid");
		assertRejected(QueryNode.createDateNode("20x0", null, null, null, null), "year '20x0' is the wrong format");
		assertRejected(QueryNode.createDateNode("published", "2010", "mar", null, null, null), "month 'mar' is invalid");
		assertRejected(QueryNode.createDateNode("published", "2010", "13", null, null, null), "month '13' is invalid");
		assertRejected(QueryNode.createDateNode("title", "2010", null, null, null, null), "field 'title' is the wrong field type");
	}

	@Test
	public void treeTravelsAsAQueueAndGivesTheSameQuery() throws Exception {
		QueryNode tree = QueryNode.createAndNode(
				QueryNode.createOrNode(QueryNode.createKeywordNode("river"), QueryNode.createRangeNode("year", "1990", "2000")),
				QueryNode.createNotNode(QueryNode.createDateNode("published", "2010", "Mar", null, null, null)));
		DataSetQueryRequest sent = new DataSetQueryRequest(tree);
		// The queue is the tree flattened to strings in prefix order: the operator first, then
		// each leaf as its type, field and value, as the results.log check in the musician test
		// shows.
		Queue<String> queue = sent.getQueue();
		DataSetQueryRequest received = new DataSetQueryRequest();
		// A request rebuilt from the queue alone must give the same string as the one built from
		// the tree.
		received.setQueue(sent.getQueue());
		String expected = "(((title:river OR tags:river) OR year:[1990 TO 2000]) AND NOT published:[2010-03-01T00:00:00Z/MONTH TO 2010-03-01T00:00:00Z/MONTH+1MONTH-1SECOND])";
		assertEquals(expected, received.toQueryString(SCHEMA));
		assertEquals(expected, sent.toQueryString(SCHEMA));
		// building it leaves the tree as it was: built again, and sent, it is the same
		assertEquals(expected, sent.toQueryString(SCHEMA));
		// The queue read before any string was built must still equal the one read after, so
		// building the string leaves the tree unchanged.
		assertEquals(queue, sent.getQueue());
	}

	@Test
	public void datesAreReadAndWrittenAlikeByManyThreadsAtOnce() throws Exception {
		// 2000 range queries on the Date field, run over eight threads, must each give this exact
		// string, so date parsing and formatting behind toQueryString must not share state between
		// threads.
		final String expected = "published:[2010-03-01T00:00:00Z TO 2010-04-01T00:00:00Z]";
		ExecutorService pool = Executors.newFixedThreadPool(8);
		try {
			List<Future<String>> results = new ArrayList<Future<String>>();
			for (int i = 0; i < 2000; i++) {
				results.add(pool.submit(() -> query(QueryNode.createRangeNode("published", "2010-03-01T00:00:00Z", "2010-04-01T00:00:00Z"))));
			}
			for (Future<String> result : results) {
				assertEquals(expected, result.get());
			}
		} finally {
			// The futures were all awaited above, so shutting the pool down here only lets its
			// threads end.
			pool.shutdown();
		}
	}
}
