/*
 * Part of the stand-in for the data service (see DataServiceStub), not the service itself: one
 * data set read from <dataDir>/<id>/dataset.json, its records indexed in memory with Lucene and
 * searched with the query text that DataSetQueryRequest.toQueryString writes.
 */
package gov.daltedor.csed.csiir.idr.kdd.dataservice.stub;

import java.io.File;
import java.io.IOException;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.DoublePoint;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FloatPoint;
import org.apache.lucene.document.IntPoint;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.ByteBuffersDirectory;
import org.codehaus.jackson.map.ObjectMapper;

final class StubDataSet {
	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static final String RECORD_INDEX = "_record";
	/**
	 * Search-engine date math as toQueryString writes it after an instant, e.g. /MONTH+1MONTH-1SECOND:
	 * "/" rounds down to the unit, "+" and "-" add or take away that many units.
	 */
	private static final Pattern DATE_MATH = Pattern.compile("([/+-])(\\d*)(YEAR|MONTH|DAY|HOUR|MINUTE|SECOND)S?");

	private final File dir;
	private final String id;
	private final String name;
	private final Map<String, String> schema;
	private final List<Map<String, Object>> records;
	private final IndexSearcher searcher;

	/**
	 * Loads every folder of dataDir that holds a dataset.json, keyed and sorted by data set id.
	 */
	static Map<String, StubDataSet> loadAll(File dataDir) throws IOException {
		File[] dirs = dataDir.listFiles();
		if (dirs == null) {
			throw new IOException(dataDir + " is not a directory");
		}
		Map<String, StubDataSet> dataSets = new TreeMap<String, StubDataSet>();
		for (File dir : dirs) {
			if (new File(dir, "dataset.json").isFile()) {
				StubDataSet dataSet = new StubDataSet(dir);
				dataSets.put(dataSet.id, dataSet);
			}
		}
		return dataSets;
	}

	@SuppressWarnings("unchecked")
	private StubDataSet(File dir) throws IOException {
		this.dir = dir;
		Map<String, Object> json = MAPPER.readValue(new File(dir, "dataset.json"), Map.class);
		this.id = (String) json.get("id");
		this.name = (String) json.get("name");
		this.schema = (Map<String, String>) json.get("schema");
		this.records = (List<Map<String, Object>>) json.get("records");

		ByteBuffersDirectory index = new ByteBuffersDirectory();
		try (IndexWriter writer = new IndexWriter(index, new IndexWriterConfig(new StandardAnalyzer()))) {
			for (int i = 0; i < records.size(); i++) {
				Document doc = new Document();
				doc.add(new StoredField(RECORD_INDEX, i));
				for (Map.Entry<String, String> field : schema.entrySet()) {
					Object value = records.get(i).get(field.getKey());
					for (Object v : value instanceof List ? (List<Object>) value : Collections.singletonList(value)) {
						if (v != null) {
							doc.add(indexField(field.getKey(), baseType(field.getValue()), v));
						}
					}
				}
				writer.addDocument(doc);
			}
		}
		this.searcher = new IndexSearcher(DirectoryReader.open(index));
	}

	/**
	 * Numbers and dates are indexed as points so they compare as values; text is analyzed.
	 */
	private static Field indexField(String field, String type, Object value) {
		switch (type) {
			case "java.lang.Integer": return new IntPoint(field, ((Number) value).intValue());
			case "java.lang.Long": return new LongPoint(field, ((Number) value).longValue());
			case "java.lang.Float": return new FloatPoint(field, ((Number) value).floatValue());
			case "java.lang.Double": return new DoublePoint(field, ((Number) value).doubleValue());
			case "java.util.Date": return new LongPoint(field, Instant.parse((String) value).toEpochMilli());
			case "java.lang.Boolean": return new StringField(field, value.toString(), Field.Store.NO);
			default: return new TextField(field, value.toString(), Field.Store.NO);
		}
	}

	/**
	 * "java.util.List<java.lang.Integer>" is searched as its element type.
	 */
	private static String baseType(String type) {
		return type.startsWith("java.util.List<") ? type.substring("java.util.List<".length(), type.length() - 1) : type;
	}

	/**
	 * Resolves an instant written as yyyy-MM-dd'T'HH:mm:ss'Z' with optional date math, in UTC.
	 */
	static long instant(String text) throws ParseException {
		int end = text.indexOf('Z') + 1;
		ZonedDateTime time = ZonedDateTime.ofInstant(Instant.parse(text.substring(0, end)), ZoneOffset.UTC);
		Matcher m = DATE_MATH.matcher(text).region(end, text.length());
		while (m.regionStart() < text.length()) {
			if (!m.lookingAt()) {
				throw new ParseException("bad date math in '" + text + "'");
			}
			ChronoUnit unit = ChronoUnit.valueOf(m.group(3) + "S");
			if (m.group(1).equals("/")) {
				time = unit == ChronoUnit.YEARS ? time.withDayOfYear(1).truncatedTo(ChronoUnit.DAYS)
						: unit == ChronoUnit.MONTHS ? time.withDayOfMonth(1).truncatedTo(ChronoUnit.DAYS) : time.truncatedTo(unit);
			} else {
				time = time.plus(Long.parseLong(m.group(1) + (m.group(2).isEmpty() ? "1" : m.group(2))), unit);
			}
			m.region(m.end(), text.length());
		}
		return time.toInstant().toEpochMilli();
	}

	/**
	 * Parses query text over this schema. A query that is only a NOT matches every record that its
	 * clause does not.
	 */
	Query parse(String text) throws ParseException {
		Query query = new TypedQueryParser().parse(text);
		if (query instanceof BooleanQuery && ((BooleanQuery) query).clauses().stream().allMatch(BooleanClause::isProhibited)) {
			BooleanQuery.Builder builder = new BooleanQuery.Builder().add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
			for (BooleanClause clause : (BooleanQuery) query) {
				builder.add(clause);
			}
			query = builder.build();
		}
		return query;
	}

	/**
	 * The best matches first; maxRecords above 0 caps them.
	 */
	TopDocs search(Query query, long maxRecords) throws IOException {
		long n = maxRecords > 0 ? Math.min(maxRecords, records.size()) : records.size();
		return searcher.search(query, (int) Math.max(1, n));
	}

	int count(Query query) throws IOException {
		return searcher.count(query);
	}

	Map<String, Object> record(int doc) throws IOException {
		return records.get(searcher.doc(doc).getField(RECORD_INDEX).numericValue().intValue());
	}

	List<Map<String, Object>> getRecords() {
		return records;
	}

	File document(String documentId) {
		return new File(new File(dir, "documents"), documentId + ".txt");
	}

	String getId() {
		return id;
	}

	String getName() {
		return name;
	}

	Map<String, String> getSchema() {
		return schema;
	}

	/**
	 * Numeric and date fields are matched as values; an exact value is a range of one.
	 * toQueryString writes inclusive ranges only, [a TO b].
	 */
	private final class TypedQueryParser extends QueryParser {
		TypedQueryParser() {
			// toQueryString names a field in every clause, so the default field is never searched
			super(RECORD_INDEX, new StandardAnalyzer());
		}

		@Override
		protected Query getFieldQuery(String field, String text, boolean quoted) throws ParseException {
			Query query = pointQuery(field, text, text);
			return query != null ? query : super.getFieldQuery(field, text, quoted);
		}

		@Override
		protected Query getRangeQuery(String field, String lower, String upper, boolean startInclusive, boolean endInclusive) throws ParseException {
			Query query = pointQuery(field, lower, upper);
			return query != null ? query : super.getRangeQuery(field, lower, upper, startInclusive, endInclusive);
		}

		private Query pointQuery(String field, String lower, String upper) throws ParseException {
			try {
				switch (schema.containsKey(field) ? baseType(schema.get(field)) : "") {
					case "java.lang.Integer": return IntPoint.newRangeQuery(field, Integer.parseInt(lower), Integer.parseInt(upper));
					case "java.lang.Long": return LongPoint.newRangeQuery(field, Long.parseLong(lower), Long.parseLong(upper));
					case "java.lang.Float": return FloatPoint.newRangeQuery(field, Float.parseFloat(lower), Float.parseFloat(upper));
					case "java.lang.Double": return DoublePoint.newRangeQuery(field, Double.parseDouble(lower), Double.parseDouble(upper));
					case "java.util.Date": return LongPoint.newRangeQuery(field, instant(lower), instant(upper));
					default: return null;
				}
			} catch (NumberFormatException | DateTimeException ex) {
				throw new ParseException("'" + lower + "' or '" + upper + "' is no value of field '" + field + "'");
			}
		}
	}
}
