/*
 * Static builders turn a word list into a fixed number of query trees of one shape: range, OR,
 * AND, NOT, tilde-suffixed, asterisk-wrapped or plain keyword. Each method rejects a count larger
 * than the list and rejects an empty list. It then walks the words in order and emits one query
 * per word until the count is reached. Because the count never exceeds the list size, the outer
 * while finishes in one pass, and with a non-empty list a count of zero or below returns an empty
 * list.
 */
package gov.rallaren.kdd.data;

import gov.daltedor.csed.csiir.idr.kdd.dataservice.server.exceptions.KDDDataServiceException;
import gov.daltedor.csed.csiir.idr.kdd.dataservice.server.models.DataSetQueryRequest.QueryNode;

import java.util.ArrayList;
import java.util.List;

public class QueryUtil {
	/**
	 * Every range runs from the first word to the current one, so the first query is word0..word0.
	 * For example, apple, banana, cherry with a count of 2 gives apple..apple and apple..banana.
	 * The size check comes first, so an empty list with count 1 reports the size error, not the
	 * empty one.
	 */
	public static List<QueryNode> createRangeQueries(String field, List<String> dictionary, int numRequests) throws KDDDataServiceException {
		if (numRequests > dictionary.size()) {
			throw new IllegalArgumentException("numRequests > dictionary.size()");
		}
		if (dictionary.size() == 0) {
			throw new IllegalArgumentException("empty dictionary");
		}

		List<QueryNode> queries = new ArrayList<QueryNode>();
		while (queries.size() < numRequests) {
			for (String kw : dictionary) {
				QueryNode query = QueryNode.createRangeNode(field, dictionary.get(0), kw);
				queries.add(query);
				if (queries.size() == numRequests) {
					break;
				}
			}
		}
		return queries;
	}

	/**
	 * One node for the first word is shared as the left operand of every OR node, and the first
	 * query ORs that word with itself. For example, apple, banana with count 2 gives apple OR
	 * apple and apple OR banana.
	 */
	public static List<QueryNode> createOrQueries(List<String> dictionary, int numRequests) throws KDDDataServiceException {
		if (numRequests > dictionary.size()) {
			throw new IllegalArgumentException("numRequests > dictionary.size()");
		}
		if (dictionary.size() == 0) {
			throw new IllegalArgumentException("empty dictionary");
		}

		List<QueryNode> queries = new ArrayList<QueryNode>();
		QueryNode aQuery = QueryNode.createKeywordNode(dictionary.get(0));
		while (queries.size() < numRequests) {
			for (String kw : dictionary) {
				QueryNode query = QueryNode.createKeywordNode(kw);
				query = QueryNode.createOrNode(aQuery, query);
				queries.add(query);
				if (queries.size() == numRequests) {
					break;
				}
			}
		}
		return queries;
	}

	/**
	 * Each word is wrapped alone in a NOT node, so apple gives NOT apple; no first-word pairing is
	 * used.
	 */
	public static List<QueryNode> createNotQueries(List<String> dictionary, int numRequests) throws KDDDataServiceException {
		if (numRequests > dictionary.size()) {
			throw new IllegalArgumentException("numRequests > dictionary.size()");
		}
		if (dictionary.size() == 0) {
			throw new IllegalArgumentException("empty dictionary");
		}
		List<QueryNode> queries = new ArrayList<QueryNode>();
		while (queries.size() < numRequests) {
			for (String kw : dictionary) {
				QueryNode query = QueryNode.createKeywordNode(kw);
				query = QueryNode.createNotNode(query);
				queries.add(query);
				if (queries.size() == numRequests) {
					break;
				}
			}
		}
		return queries;
	}

	/**
	 * Pairs words the same way as createOrQueries but with AND: the first query is word0 AND
	 * word0, and the first-word node instance is reused in every query.
	 */
	public static List<QueryNode> createAndQueries(List<String> dictionary, int numRequests) throws KDDDataServiceException {
		if (numRequests > dictionary.size()) {
			throw new IllegalArgumentException("numRequests > dictionary.size()");
		}
		if (dictionary.size() == 0) {
			throw new IllegalArgumentException("empty dictionary");
		}
		List<QueryNode> queries = new ArrayList<QueryNode>();
		QueryNode aQuery = QueryNode.createKeywordNode(dictionary.get(0));
		while (queries.size() < numRequests) {
			for (String kw : dictionary) {
				QueryNode query = QueryNode.createKeywordNode(kw);
				query = QueryNode.createAndNode(aQuery, query);
				queries.add(query);
				if (queries.size() == numRequests) {
					break;
				}
			}
		}
		return queries;
	}

	/**
	 * Appends a tilde to each word and passes the result as an ordinary keyword node, so apple
	 * becomes apple~.
	 */
	public static List<QueryNode> createFuzzyQueries(List<String> dictionary, int numRequests) throws KDDDataServiceException {
		if (numRequests > dictionary.size()) {
			throw new IllegalArgumentException("numRequests > dictionary.size()");
		}
		if (dictionary.size() == 0) {
			throw new IllegalArgumentException("empty dictionary");
		}
		List<QueryNode> queries = new ArrayList<QueryNode>();
		while (queries.size() < numRequests) {
			for (String kw : dictionary) {
				QueryNode query = QueryNode.createKeywordNode(kw + "~");
				queries.add(query);
				if (queries.size() == numRequests) {
					break;
				}
			}
		}
		return queries;
	}

	/**
	 * Surrounds each word with asterisks, so apple becomes *apple*, still as a plain keyword node.
	 */
	public static List<QueryNode> createWildcardQueries(List<String> dictionary, int numRequests) throws KDDDataServiceException {
		if (numRequests > dictionary.size()) {
			throw new IllegalArgumentException("numRequests > dictionary.size()");
		}
		if (dictionary.size() == 0) {
			throw new IllegalArgumentException("empty dictionary");
		}
		List<QueryNode> queries = new ArrayList<QueryNode>();
		while (queries.size() < numRequests) {
			for (String kw : dictionary) {
				QueryNode query = QueryNode.createKeywordNode("*" + kw + "*");
				queries.add(query);
				if (queries.size() == numRequests) {
					break;
				}
			}
		}
		return queries;
	}

	/**
	 * Builds one-word keyword queries in dictionary order. The count is an Integer and is unboxed
	 * at each comparison.
	 */
	public static List<QueryNode> createSimpleQueries(List<String> dictionary, Integer numRequests) throws KDDDataServiceException {
		if (numRequests > dictionary.size()) {
			throw new IllegalArgumentException("numRequests > dictionary.size()");
		}
		if (dictionary.size() == 0) {
			throw new IllegalArgumentException("empty dictionary");
		}
		List<QueryNode> queries = new ArrayList<QueryNode>();
		while (queries.size() < numRequests) {
			for (String kw : dictionary) {
				QueryNode query = QueryNode.createKeywordNode(kw);
				queries.add(query);
				if (queries.size() == numRequests) {
					break;
				}
			}
		}
		return queries;
	}
}
