/*
 * A stand-in for the data service, which can't be had here; not the service itself. It answers the
 * paths that DataServiceClient calls, over the small data sets in stubs/data (see StubDataSet).
 */
package gov.daltedor.csed.csiir.idr.kdd.dataservice.stub;

import gov.daltedor.csed.csiir.idr.kdd.dataservice.server.exceptions.KDDDataServiceException;
import gov.daltedor.csed.csiir.idr.kdd.dataservice.server.models.DataSetInformationResponse;
import gov.daltedor.csed.csiir.idr.kdd.dataservice.server.models.DataSetListResponse;
import gov.daltedor.csed.csiir.idr.kdd.dataservice.server.models.DataSetQueryRequest;
import gov.daltedor.csed.csiir.idr.kdd.dataservice.server.models.DataSetSamplesRequest;
import gov.daltedor.csed.csiir.idr.kdd.dataservice.server.models.DataSetSchemaResponse;
import gov.daltedor.csed.csiir.idr.kdd.dataservice.server.models.Format;
import gov.daltedor.csed.csiir.idr.kdd.dataservice.server.models.RecordCountResponse;
import gov.daltedor.csed.csiir.idr.kdd.dataservice.server.models.ResultSetResponse;
import gov.daltedor.csed.csiir.idr.kdd.dataservice.server.models.ResultSetResponse.ResultRecord;
import gov.daltedor.csed.csiir.idr.kdd.dataservice.server.models.ResultSetResponse.ResultRecord.ResultField;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.ObjectMapper;

import com.sun.jersey.api.container.httpserver.HttpServerFactory;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.json.JSONConfiguration;
import com.sun.net.httpserver.HttpServer;

@Path("/")
@Produces(MediaType.APPLICATION_JSON)
public class DataServiceStub {
	private static final Logger log = Logger.getLogger(DataServiceStub.class.getName());
	private static final ObjectMapper MAPPER = new ObjectMapper();
	/** Records per streamed result set. */
	private static final int SET_SIZE = 5;
	/** The column a record's score travels in when the request asks for scores. */
	private static final String SCORE_COLUMN = "score";

	private final Map<String, StubDataSet> dataSets;

	public DataServiceStub(Map<String, StubDataSet> dataSets) {
		this.dataSets = dataSets;
	}

	/**
	 * Starts the stand-in on the port (0 for a free one) under /KDDDataService/resources.
	 */
	public static HttpServer start(int port, File dataDir) throws IOException {
		DefaultResourceConfig config = new DefaultResourceConfig();
		config.getSingletons().add(new DataServiceStub(StubDataSet.loadAll(dataDir)));
		config.getFeatures().put(JSONConfiguration.FEATURE_POJO_MAPPING, Boolean.TRUE);
		HttpServer server = HttpServerFactory.create("http://localhost:" + port + "/KDDDataService/resources", config);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	/**
	 * Arguments: [port, default 8080] [data folder, default stubs/data].
	 */
	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, new File(args.length > 1 ? args[1] : "stubs/data"));
		log.info("data service stand-in at http://localhost:" + server.getAddress().getPort() + "/KDDDataService/resources");
	}

	@GET
	@Path("list")
	public DataSetListResponse list(@QueryParam("logId") String logId) {
		log.info("list logId=" + logId);
		DataSetListResponse response = new DataSetListResponse();
		for (StubDataSet dataSet : dataSets.values()) {
			response.getDataSets().add(new DataSetListResponse.DataSetMetaData(dataSet.getId(), dataSet.getName()));
		}
		return response;
	}

	@GET
	@Path("info/{dataSetId}")
	public DataSetInformationResponse info(@PathParam("dataSetId") String dataSetId, @QueryParam("logId") String logId) {
		StubDataSet dataSet = find("info", dataSetId, logId);
		return new DataSetInformationResponse(dataSet.getId(), dataSet.getName(), dataSet.getRecords().size());
	}

	@GET
	@Path("schema/{dataSetId}")
	public DataSetSchemaResponse schema(@PathParam("dataSetId") String dataSetId, @QueryParam("logId") String logId) {
		DataSetSchemaResponse response = new DataSetSchemaResponse();
		response.setFields(find("schema", dataSetId, logId).getSchema());
		return response;
	}

	@POST
	@Path("query/{dataSetId}")
	@Consumes(MediaType.APPLICATION_JSON)
	public Response query(@PathParam("dataSetId") String dataSetId, @QueryParam("logId") String logId, DataSetQueryRequest request) throws IOException {
		long start = System.currentTimeMillis();
		StubDataSet dataSet = find("query", dataSetId, logId);
		List<String> columns = new ArrayList<String>(request.getReturnFields() == null || request.getReturnFields().isEmpty()
				? dataSet.getSchema().keySet() : request.getReturnFields());
		if (request.getReturnScore()) {
			columns.add(SCORE_COLUMN);
		}
		List<ResultRecord> records = new ArrayList<ResultRecord>();
		for (ScoreDoc hit : dataSet.search(parse(dataSet, request), request.getMaxRecords()).scoreDocs) {
			records.add(record(dataSet.record(hit.doc), columns, hit.score));
		}
		return stream(columns, records, start);
	}

	@POST
	@Path("samples/{dataSetId}")
	@Consumes(MediaType.APPLICATION_JSON)
	public Response samples(@PathParam("dataSetId") String dataSetId, @QueryParam("logId") String logId, DataSetSamplesRequest request) {
		long start = System.currentTimeMillis();
		StubDataSet dataSet = find("samples", dataSetId, logId);
		List<String> columns = new ArrayList<String>(dataSet.getSchema().keySet());
		List<ResultRecord> records = new ArrayList<ResultRecord>();
		for (Map<String, Object> record : dataSet.getRecords().subList(0, Math.min(Math.max(0, request.getNumSamples()), dataSet.getRecords().size()))) {
			records.add(record(record, columns, 0f));
		}
		return stream(columns, records, start);
	}

	@POST
	@Path("count/{dataSetId}")
	@Consumes(MediaType.APPLICATION_JSON)
	public RecordCountResponse count(@PathParam("dataSetId") String dataSetId, @QueryParam("logId") String logId, DataSetQueryRequest request) throws IOException {
		long start = System.currentTimeMillis();
		StubDataSet dataSet = find("count", dataSetId, logId);
		int total = dataSet.count(parse(dataSet, request));
		return new RecordCountResponse((int) (System.currentTimeMillis() - start), total);
	}

	@GET
	@Path("retrieve/{dataSetId}/{documentId}")
	@Produces(MediaType.WILDCARD)
	public Response retrieve(@PathParam("dataSetId") String dataSetId, @PathParam("documentId") String documentId,
			@QueryParam("format") Format format, @QueryParam("logId") String logId) throws IOException {
		File file = find("retrieve " + documentId + " format=" + format, dataSetId, logId).document(documentId);
		if (!file.isFile()) {
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}
		String type = format == Format.Text ? MediaType.TEXT_PLAIN : URLConnection.guessContentTypeFromName(file.getName());
		return Response.ok(Files.readAllBytes(file.toPath()), type != null ? type : MediaType.APPLICATION_OCTET_STREAM).build();
	}

	private StubDataSet find(String call, String dataSetId, String logId) {
		log.info(call + " " + dataSetId + " logId=" + logId);
		StubDataSet dataSet = dataSets.get(dataSetId);
		if (dataSet == null) {
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}
		return dataSet;
	}

	/**
	 * The request's own toQueryString builds the query text; what it or the parser rejects is a 400.
	 */
	private static Query parse(StubDataSet dataSet, DataSetQueryRequest request) {
		try {
			return dataSet.parse(request.toQueryString(dataSet.getSchema()));
		} catch (KDDDataServiceException | ParseException ex) {
			throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(ex.getMessage()).type(MediaType.TEXT_PLAIN).build());
		}
	}

	private static ResultRecord record(Map<String, Object> values, List<String> columns, float score) {
		ResultRecord record = new ResultRecord();
		for (String column : columns) {
			record.getFields().add(new ResultField(column, column.equals(SCORE_COLUMN) ? score : values.get(column)));
		}
		return record;
	}

	/**
	 * Writes the records as ResultSetResponse JSON objects one after another, SET_SIZE records a
	 * set, the last one flagged; no records still give one empty last set.
	 */
	private static Response stream(final List<String> columns, final List<ResultRecord> records, final long start) {
		return Response.ok(new StreamingOutput() {
			public void write(OutputStream out) throws IOException {
				JsonGenerator generator = MAPPER.getJsonFactory().createJsonGenerator(out);
				long last = start;
				int from = 0;
				do {
					int to = Math.min(from + SET_SIZE, records.size());
					ResultSetResponse set = new ResultSetResponse();
					set.setColumnList(columns);
					set.setRecords(records.subList(from, to));
					set.setLastSet(to == records.size());
					long now = System.currentTimeMillis();
					set.setQueryProcessingTime((int) (now - last));
					last = now;
					MAPPER.writeValue(generator, set);
					generator.flush();
					from = to;
				} while (from < records.size());
			}
		}, MediaType.APPLICATION_JSON).build();
	}
}
