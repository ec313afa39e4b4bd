package gov.daltedor.csed.csiir.idr.kdd.dataservice.server.models;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The model which lists the data sets the service holds.
 */
@XmlRootElement
public final class DataSetListResponse implements Iterable<DataSetListResponse.DataSetMetaData> {

   /**
    * The id and name of one data set.
    */
   public static final class DataSetMetaData {
      /** The data set id. */
      private String id;
      /** The data set name. */
      private String name;

      /**
       * Initialize this new instance.
       */
      public DataSetMetaData() {
         // JAXB needs this constructor, and it leaves the id and the name null.
         this(null, null);
      }

      /**
       * Initialize this new instance.
       * 
       * @param idIn
       *        the data set id
       * @param nameIn
       *        the data set name
       */
      public DataSetMetaData(final String idIn, final String nameIn) {
         this.id = idIn;
         this.name = nameIn;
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
   }

   /** The data sets. */
   private List<DataSetMetaData> dataSets = new ArrayList<DataSetMetaData>();

   /**
    * This returns the list itself, not a copy, so adding or removing through it changes this
    * response.
    */
   public List<DataSetMetaData> getDataSets() {
      return this.dataSets;
   }

   public void setDataSets(final List<DataSetMetaData> dataSetsIn) {
      this.dataSets = dataSetsIn;
   }

   /**
    * Callers can loop over the response directly. If setDataSets was given null, iterating throws
    * NullPointerException.
    */
   @Override
   public Iterator<DataSetMetaData> iterator() {
      return this.dataSets.iterator();
   }
}
