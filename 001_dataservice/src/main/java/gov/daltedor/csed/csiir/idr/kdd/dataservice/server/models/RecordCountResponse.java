package gov.daltedor.csed.csiir.idr.kdd.dataservice.server.models;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The model which contains the information returned for a record count query.
 */
@XmlRootElement
public final class RecordCountResponse {
   /** The query processing time. */
   private int queryProcessingTime;
   /** The total matching records. */
   private long totalMatchingRecords;

   /**
    * Initialize this new instance.
    */
   public RecordCountResponse() {
      // JAXB needs this public no-argument constructor to unmarshal; both fields start at zero and
      // are filled through the setters.
      this(0, 0L);
   }

   /**
    * Initialize this new instance.
    * 
    * @param queryProcessingTimeIn
    *        the query processing time
    * @param totalMatchingRecordsIn
    *        the total number of records
    */
   public RecordCountResponse(final int queryProcessingTimeIn, final long totalMatchingRecordsIn) {
      this.queryProcessingTime = queryProcessingTimeIn;
      this.totalMatchingRecords = totalMatchingRecordsIn;
   }

   /**
    * Get the queryProcessingTime.
    * 
    * @return the queryProcessingTime
    */
   public int getQueryProcessingTime() {
      return this.queryProcessingTime;
   }

   /**
    * Set the queryProcessingTime to the provided value.
    * 
    * @param queryProcessingTimeIn
    *        the queryProcessingTime to set
    */
   public void setQueryProcessingTime(final int queryProcessingTimeIn) {
      this.queryProcessingTime = queryProcessingTimeIn;
   }

   /**
    * Get the totalMatchingRecords.
    * 
    * @return the totalMatchingRecords
    */
   public long getTotalMatchingRecords() {
      return this.totalMatchingRecords;
   }

   /**
    * Set the totalMatchingRecords to the provided value.
    * 
    * @param totalMatchingRecordsIn
    *        the totalMatchingRecords to set
    */
   public void setTotalMatchingRecords(final long totalMatchingRecordsIn) {
      this.totalMatchingRecords = totalMatchingRecordsIn;
   }

   /*
    * (non-Javadoc)
    * @see java.lang.Object#hashCode()
    */
   @Override
   public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + this.queryProcessingTime;
      // Folds the high 32 bits of the long into the low ones before the int cast, so counts above
      // 2^32 still change the hash, e.g. 2^32 and 0 differ.
      result = prime * result + (int) (this.totalMatchingRecords ^ (this.totalMatchingRecords >>> 32));
      return result;
   }

   /*
    * (non-Javadoc)
    * @see java.lang.Object#equals(java.lang.Object)
    */
   @Override
   public boolean equals(final Object obj) {
      if (this == obj) {
         return true;
      }
      if (obj == null) {
         return false;
      }
      // Exact class comparison rather than instanceof keeps equals symmetric and transitive; equal
      // objects must also match in hashCode, so change both methods together.
      if (getClass() != obj.getClass()) {
         return false;
      }
      final RecordCountResponse other = (RecordCountResponse) obj;
      if (this.queryProcessingTime != other.queryProcessingTime) {
         return false;
      }
      // Both fields take part in equality, so two counts with different timings are not equal.
      if (this.totalMatchingRecords != other.totalMatchingRecords) {
         return false;
      }
      return true;
   }

   /*
    * (non-Javadoc)
    * @see java.lang.Object#toString()
    */
   @Override
   public String toString() {
      // Debugging text only; the XML form comes from the getters via JAXB, not from this string.
      return new StringBuilder().append("RecordCountResponse [queryProcessingTime=").append(this.queryProcessingTime)
            .append(", totalMatchingRecords=").append(this.totalMatchingRecords).append("]").toString();
   }
}
