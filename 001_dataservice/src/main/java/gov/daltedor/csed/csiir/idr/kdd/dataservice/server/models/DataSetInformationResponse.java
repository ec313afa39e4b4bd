package gov.daltedor.csed.csiir.idr.kdd.dataservice.server.models;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The model which contains the information of one data set.
 */
@XmlRootElement
public final class DataSetInformationResponse {
   /** The data set id. */
   private String id;
   /** The data set name. */
   private String name;
   /** The number of records in the data set. */
   private long numberOfRecords;

   /**
    * Initialize this new instance.
    */
   public DataSetInformationResponse() {
      // JAXB builds the object through this constructor and then fills it through the setters.
      // Until then the id and name are null and the count is 0.
      this(null, null, 0L);
   }

   /**
    * Initialize this new instance.
    * 
    * @param idIn
    *        the data set id
    * @param nameIn
    *        the data set name
    * @param numberOfRecordsIn
    *        the number of records
    */
   public DataSetInformationResponse(final String idIn, final String nameIn, final long numberOfRecordsIn) {
      this.id = idIn;
      this.name = nameIn;
      this.numberOfRecords = numberOfRecordsIn;
   }

   public String getId() {
      return this.id;
   }

   public void setId(final String idIn) {
      this.id = idIn;
   }

   public String getName() {
      return this.name;
   }

   public void setName(final String nameIn) {
      this.name = nameIn;
   }

   /**
    * The count is a long, so a data set with more than Integer.MAX_VALUE (2,147,483,647) records
    * still fits.
    */
   public long getNumberOfRecords() {
      return this.numberOfRecords;
   }

   public void setNumberOfRecords(final long numberOfRecordsIn) {
      this.numberOfRecords = numberOfRecordsIn;
   }
}
