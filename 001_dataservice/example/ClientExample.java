/*
 * Runs one pass of the data service client against the service at the URI given as the first
 * argument. It first prints the data set list, one data set's record count and schema, and a
 * document read through its URL. It then starts four callback-driven requests (a raw document,
 * samples, a keyword query and a NOT record count) and waits for all of them before shutting the
 * client down. The four requests share one CountDownLatch that each consumer counts down in its
 * done callback. The samples and the query also share one printing consumer and are told apart by
 * the query ids set on their requests.
 */
import gov.daltedor.csed.csiir.idr.kdd.dataservice.client.DataConsumer;
import gov.daltedor.csed.csiir.idr.kdd.dataservice.client.DataServiceClient;
import gov.daltedor.csed.csiir.idr.kdd.dataservice.client.DocumentConsumer;
import gov.daltedor.csed.csiir.idr.kdd.dataservice.client.RecordCountConsumer;
import gov.daltedor.csed.csiir.idr.kdd.dataservice.server.models.DataSetListResponse;
import gov.daltedor.csed.csiir.idr.kdd.dataservice.server.models.DataSetQueryRequest;
import gov.daltedor.csed.csiir.idr.kdd.dataservice.server.models.DataSetQueryRequest.QueryNode;
import gov.daltedor.csed.csiir.idr.kdd.dataservice.server.models.DataSetSamplesRequest;
import gov.daltedor.csed.csiir.idr.kdd.dataservice.server.models.Format;
import gov.daltedor.csed.csiir.idr.kdd.dataservice.server.models.RecordCountResponse;
import gov.daltedor.csed.csiir.idr.kdd.dataservice.server.models.ResultSetResponse;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.CountDownLatch;

/**
 * Example of the client against a running data service (or the stand-in in stubs/): lists the
 * data sets, reads one's information, schema and a document, takes samples, runs a query and a
 * record count, then shuts the client down. Argument: the service URI.
 */
public class ClientExample {
	public static void main(String[] args) throws Exception {
		// With no argument the client targets the local default address; a malformed URI surfaces
		// here as a URISyntaxException thrown out of main.
		DataServiceClient client = new DataServiceClient(new URI(args.length > 0 ? args[0] : "http://localhost:8080/KDDDataService/resources"));
		try {
			for (DataSetListResponse.DataSetMetaData dataSet : client.requestDataSetList("example")) {
				System.out.println("data set " + dataSet.getId() + ": " + dataSet.getName());
			}
			// a data set and a document of the stand-in's data in stubs/data
			String dataSetId = "a131fed5-bab1-3bf6-af68-088b6c684057";
			String documentId = "fr-01";
			System.out.println("records: " + client.requestDataSetInformation(dataSetId, "example").getNumberOfRecords());
			System.out.println("schema: " + client.requestDataSetSchema(dataSetId, "example").getFields());

			// The document is read straight from its URL with a plain stream, without the callback
			// path; try-with-resources closes the stream even if reading fails.
			URL url = client.getDocumentURL(dataSetId, documentId, Format.Text, "example");
			try (InputStream in = url.openStream()) {
				// The whole body is decoded as UTF-8 and trimmed, so a trailing newline in the
				// document does not end up on its own line of output.
				System.out.println(url + ": " + new String(in.readAllBytes(), "UTF-8").trim());
			}

			// The count of four matches the four requests below whose consumers call done:
			// document, samples, query and count. The shared printer is handed to two requests, so
			// it accounts for two of the four. If any of them never reaches done, the await
			// further down blocks for good.
			final CountDownLatch latch = new CountDownLatch(4);
			client.requestDocument(dataSetId, documentId, Format.Raw, new DocumentConsumer() {
				public void httpResponseCode(String ds, String id, int code) { System.out.println("document HTTP " + code); }
				public void mimeType(String ds, String id, String mimeType) { System.out.println("document type " + mimeType); }
				public void data(String ds, String id, byte[] data) { System.out.println("document bytes " + data.length); }
				public void exception(String ds, String id, Exception ex) { ex.printStackTrace(); }
				public void done(String ds, String id) { latch.countDown(); }
			}, "example");

			DataConsumer printer = new DataConsumer() {
				public void httpResponseCode(String ds, String queryId, int code) { System.out.println(queryId + " HTTP " + code); }
				public void data(String ds, String queryId, ResultSetResponse set) {
					for (ResultSetResponse.ResultRecord record : set) {
						StringBuilder line = new StringBuilder(queryId).append(':');
						for (ResultSetResponse.ResultRecord.ResultField field : record) {
							// getObject holds whatever the JSON carried (text, number or list), so
							// string concatenation prints its toString form.
							line.append(' ').append(field.getFieldName()).append('=').append(field.getObject());
						}
						System.out.println(line);
					}
				}
				public void exception(String ds, String queryId, Exception ex) { ex.printStackTrace(); }
				public void done(String ds, String queryId) { latch.countDown(); }
			};
			// Asks for two sample records; the constructor gives a random UUID query id, which
			// setQueryId replaces so the printer's lines start with "samples".
			DataSetSamplesRequest samples = new DataSetSamplesRequest(2);
			samples.setQueryId("samples");
			client.requestDataSetSamples(dataSetId, samples, printer, "example");

			// Matches records holding either keyword; their lines are printed under the id
			// "query".
			DataSetQueryRequest query = new DataSetQueryRequest(QueryNode.createOrNode(QueryNode.createKeywordNode("river"), QueryNode.createKeywordNode("bridge")));
			query.setQueryId("query");
			client.requestDataSetQuery(dataSetId, query, printer, "example");

			// A NOT node takes only a leaf clause such as a keyword, so this counts the records
			// without "river".
			DataSetQueryRequest count = new DataSetQueryRequest(QueryNode.createNotNode(QueryNode.createKeywordNode("river")));
			count.setQueryId("count");
			client.requestDataSetQueryRecordCount(dataSetId, count, new RecordCountConsumer() {
				public void httpResponseCode(String ds, String queryId, int code) { System.out.println(queryId + " HTTP " + code); }
				public void recordCount(String ds, String queryId, RecordCountResponse response) { System.out.println(queryId + ": " + response); }
				public void exception(String ds, String queryId, Exception ex) { ex.printStackTrace(); }
				public void done(String ds, String queryId) { latch.countDown(); }
			}, "example");

			// Blocks the main thread until all four done callbacks have arrived, so shutdown runs
			// only after each consumer has been told its request is done.
			latch.await();
		} finally {
			// Sitting in finally, the shutdown also happens when a request or the URL read above
			// throws.
			client.shutdown();
		}
	}
}
