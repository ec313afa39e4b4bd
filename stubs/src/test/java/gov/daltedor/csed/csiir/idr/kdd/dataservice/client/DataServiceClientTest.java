package gov.daltedor.csed.csiir.idr.kdd.dataservice.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import gov.daltedor.csed.csiir.idr.kdd.dataservice.server.models.DataSetListResponse;
import gov.daltedor.csed.csiir.idr.kdd.dataservice.server.models.DataSetQueryRequest;
import gov.daltedor.csed.csiir.idr.kdd.dataservice.server.models.DataSetQueryRequest.QueryNode;
import gov.daltedor.csed.csiir.idr.kdd.dataservice.server.models.DataSetSamplesRequest;
import gov.daltedor.csed.csiir.idr.kdd.dataservice.server.models.Format;
import gov.daltedor.csed.csiir.idr.kdd.dataservice.server.models.RecordCountResponse;
import gov.daltedor.csed.csiir.idr.kdd.dataservice.server.models.ResultSetResponse;
import gov.daltedor.csed.csiir.idr.kdd.dataservice.stub.DataServiceStub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Every DataServiceClient call through the stand-in, started in-process on a free port.
 */
public class DataServiceClientTest {
	private static final String DATA_SET = "a131fed5-bab1-3bf6-af68-088b6c684057";
	private static final File DATA = new File("data");

	private static HttpServer server;
	private static URI uri;
	private static DataServiceClient client;

	/**
	 * Records what a consumer is told, in order.
	 */
	static class Recorder implements DataConsumer, DocumentConsumer, RecordCountConsumer {
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		final List<ResultSetResponse> sets = Collections.synchronizedList(new ArrayList<ResultSetResponse>());
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final CountDownLatch done = new CountDownLatch(1);
		RecordCountResponse count;

		public void httpResponseCode(String dataSetId, String id, int httpResponse) { events.add("http " + httpResponse); }
		public void data(String dataSetId, String queryId, ResultSetResponse resultSet) { events.add("data"); sets.add(resultSet); }
		public void mimeType(String dataSetId, String documentId, String mimeType) { events.add("mime " + mimeType); }
		public synchronized void data(String dataSetId, String documentId, byte[] data) { events.add("bytes"); bytes.write(data, 0, data.length); }
		public void recordCount(String dataSetId, String queryId, RecordCountResponse response) { events.add("count"); count = response; }
		public void exception(String dataSetId, String id, Exception ex) { events.add("exception " + ex); }
		public void done(String dataSetId, String id) { events.add("done"); done.countDown(); }

		Recorder await() throws InterruptedException {
			assertTrue("done", done.await(20, TimeUnit.SECONDS));
			return this;
		}
	}

	@BeforeClass
	public static void startStandIn() throws Exception {
		server = DataServiceStub.start(0, DATA);
		uri = new URI("http://localhost:" + server.getAddress().getPort() + "/KDDDataService/resources");
		client = new DataServiceClient(uri);
	}

	@AfterClass
	public static void stopStandIn() {
		client.shutdown();
		server.stop(0);
	}

	private static DataSetQueryRequest request(String queryId, QueryNode query) {
		DataSetQueryRequest request = new DataSetQueryRequest(query);
		request.setQueryId(queryId);
		return request;
	}

	@Test
	public void listsTheDataSets() throws Exception {
		Map<String, String> names = new LinkedHashMap<String, String>();
		for (DataSetListResponse.DataSetMetaData dataSet : client.requestDataSetList("t")) {
			names.put(dataSet.getId(), dataSet.getName());
		}
		assertEquals("Field reports", names.get(DATA_SET));
		assertEquals("Weather stations", names.get("5e0c2d7a-3b4f-4c1e-9d8a-6f7b1c2e3d40"));
	}

	@Test
	public void informationOfADataSet() throws Exception {
		assertEquals(16, client.requestDataSetInformation(DATA_SET, "t").getNumberOfRecords());
		assertEquals("Field reports", client.requestDataSetInformation(DATA_SET, null).getName());
	}

	@Test
	public void schemaOfADataSet() throws Exception {
		Map<String, String> fields = client.requestDataSetSchema(DATA_SET, "t").getFields();
		assertEquals(Arrays.asList("id", "title", "region", "year", "published", "tags"), new ArrayList<String>(fields.keySet()));
		assertEquals("java.util.List<java.lang.String>", fields.get("tags"));
	}

	@Test
	public void documentURLOpensTheDocument() throws Exception {
		try (InputStream in = client.getDocumentURL(DATA_SET, "fr-02", Format.Text, "t").openStream()) {
			assertArrayEquals(Files.readAllBytes(new File(DATA, DATA_SET + "/documents/fr-02.txt").toPath()), in.readAllBytes());
		}
	}

	@Test
	public void documentIsStreamedWithItsTypeAndDoneLast() throws Exception {
		Recorder recorder = new Recorder();
		client.requestDocument(DATA_SET, "fr-03", Format.Text, recorder, "t");
		recorder.await();
		assertEquals(Arrays.asList("http 200", "mime text/plain", "bytes", "done"), recorder.events);
		assertArrayEquals(Files.readAllBytes(new File(DATA, DATA_SET + "/documents/fr-03.txt").toPath()), recorder.bytes.toByteArray());
	}

	@Test
	public void samplesAreStreamed() throws Exception {
		Recorder recorder = new Recorder();
		DataSetSamplesRequest samples = new DataSetSamplesRequest(3);
		String id = client.requestDataSetSamples(DATA_SET, samples, recorder, "t");
		assertEquals(samples.getQueryId(), id);
		recorder.await();
		assertEquals(Arrays.asList("http 200", "data", "done"), recorder.events);
		assertEquals(3, recorder.sets.get(0).recordSize());
		assertTrue(recorder.sets.get(0).isLastSet());
	}

	@Test
	public void queryIsStreamedInSetsWithTheReturnFields() throws Exception {
		Recorder recorder = new Recorder();
		DataSetQueryRequest request = request("not-river", QueryNode.createNotNode(QueryNode.createKeywordNode("river")));
		request.addReturnField("id");
		request.setReturnScore(false);
		assertEquals("not-river", client.requestDataSetQuery(DATA_SET, request, recorder, "t"));
		recorder.await();
		assertEquals(Arrays.asList("http 200", "data", "data", "data", "done"), recorder.events);
		List<String> ids = new ArrayList<String>();
		for (ResultSetResponse set : recorder.sets) {
			assertEquals(Collections.singletonList("id"), set.getColumnList());
			assertEquals(set == recorder.sets.get(2), set.isLastSet());
			for (ResultSetResponse.ResultRecord record : set) {
				ids.add((String) record.iterator().next().getObject());
			}
		}
		assertEquals(13, ids.size());
		assertFalse(ids.contains("fr-01") || ids.contains("fr-07") || ids.contains("fr-15"));
	}

	@Test
	public void recordCountOfATree() throws Exception {
		Recorder recorder = new Recorder();
		DataSetQueryRequest request = request("march-2010", QueryNode.createAndNode(
				QueryNode.createDateNode("published", "2010", "Mar", null, null, null),
				QueryNode.createNotNode(QueryNode.createKeywordNode("bridge"))));
		request.setMaxRecords(100);
		client.requestDataSetQueryRecordCount(DATA_SET, request, recorder, "t");
		recorder.await();
		assertEquals(Arrays.asList("http 200", "count", "done"), recorder.events);
		assertEquals(1, recorder.count.getTotalMatchingRecords());
	}

	@Test
	public void cancelStopsAQueuedRequestAndActiveIdsAreListed() throws Exception {
		DataServiceClient single = new DataServiceClient(uri, 1);
		final CountDownLatch release = new CountDownLatch(1);
		Recorder first = new Recorder() {
			public void httpResponseCode(String dataSetId, String id, int httpResponse) {
				try {
					release.await();
				} catch (InterruptedException ex) {
					fail();
				}
			}
		};
		Recorder second = new Recorder();
		try {
			single.requestDataSetQuery(DATA_SET, request("first", QueryNode.createKeywordNode("river")), first, "t");
			single.requestDataSetQuery(DATA_SET, request("second", QueryNode.createKeywordNode("river")), second, "t");
			assertEquals(new HashSet<String>(Arrays.asList("first", "second")), new HashSet<String>(single.getActiveProcessIdSet()));
			assertTrue(single.requestCancel("second"));
			assertFalse(single.getActiveProcessIdSet().contains("second"));
			assertFalse(single.requestCancel("unknown"));
			release.countDown();
			first.await();
			long deadline = System.currentTimeMillis() + 10000;
			while (single.getActiveProcessIdSet().contains("first") && System.currentTimeMillis() < deadline) {
				Thread.sleep(10);
			}
			assertTrue(single.getActiveProcessIdSet().isEmpty());
			assertTrue(second.events.isEmpty());
		} finally {
			single.shutdown();
		}
	}

	@Test(expected = KDDDataServiceClientException.class)
	public void callAfterShutdownThrows() throws Exception {
		DataServiceClient closed = new DataServiceClient(uri);
		closed.shutdown();
		closed.requestDataSetList("t");
	}

	@Test
	public void unknownDataSetAndUnknownFieldReachTheConsumerAsHttpErrors() throws Exception {
		Recorder unknownDataSet = new Recorder();
		client.requestDataSetQuery("no-such-data-set", request("a", QueryNode.createKeywordNode("river")), unknownDataSet, "t");
		Recorder unknownField = new Recorder();
		client.requestDataSetQuery(DATA_SET, request("b", QueryNode.createKeywordNode("author", "river")), unknownField, "t");
		assertEquals(Arrays.asList("http 404", "done"), unknownDataSet.await().events);
		assertEquals(Arrays.asList("http 400", "done"), unknownField.await().events);
	}
}
