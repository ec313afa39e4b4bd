package gov.daltedor.csed.csiir.idr.kdd.dataservice.server.models;

import java.util.UUID;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The model of a request for sample records of a data set.
 */
@XmlRootElement
public final class DataSetSamplesRequest {
   /** The query id; a random UUID unless set. */
   private String queryId;
   /** How many sample records are asked for. */
   private int numSamples;

   /**
    * Initialize this new instance.
    */
   public DataSetSamplesRequest() {
      // This asks for zero samples until setNumSamples is called, but it still draws a fresh
      // random query id.
      this(0);
   }

   /**
    * Initialize this new instance.
    * 
    * @param numSamplesIn
    *        how many sample records are asked for
    */
   public DataSetSamplesRequest(final int numSamplesIn) {
      // Each instance draws its own id, so two requests built without setQueryId never share an id
      // and their answers stay apart.
      this.queryId = UUID.randomUUID().toString();
      this.numSamples = numSamplesIn;
   }

   public String getQueryId() {
      return this.queryId;
   }

   public void setQueryId(final String queryIdIn) {
      this.queryId = queryIdIn;
   }

   public int getNumSamples() {
      return this.numSamples;
   }

   public void setNumSamples(final int numSamplesIn) {
      this.numSamples = numSamplesIn;
   }
}
