package gov.daltedor.csed.csiir.idr.kdd.dataservice.server.models;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * One set of records of a streamed query or samples answer. A stream is a sequence of these sets,
 * and the last one of it says so through isLastSet.
 */
@XmlRootElement
public final class ResultSetResponse implements Iterable<ResultSetResponse.ResultRecord> {

   /**
    * One record: its fields in column order.
    */
   public static final class ResultRecord implements Iterable<ResultRecord.ResultField> {

      /**
       * One named value of a record; the value is whatever the JSON holds (text, number, list).
       */
      public static final class ResultField {
         /** The field name. */
         private String fieldName;
         /** The value. */
         private Object object;

         /**
          * Initialize this new instance.
          */
         public ResultField() {
            // JAXB and Jackson use this constructor. Both the name and the value start as null.
            this(null, null);
         }

         /**
          * Initialize this new instance.
          * 
          * @param fieldNameIn
          *        the field name
          * @param objectIn
          *        the value
          */
         public ResultField(final String fieldNameIn, final Object objectIn) {
            this.fieldName = fieldNameIn;
            this.object = objectIn;
         }

         public String getFieldName() {
            return this.fieldName;
         }

         public void setFieldName(final String fieldNameIn) {
            this.fieldName = fieldNameIn;
         }

         /**
          * The static type is Object. Callers must test what it holds before casting; printing it
          * through toString needs no test.
          */
         public Object getObject() {
            return this.object;
         }

         public void setObject(final Object objectIn) {
            this.object = objectIn;
         }
      }

      /** The fields of this record. */
      private List<ResultField> fields = new ArrayList<ResultField>();

      /**
       * This is the live list, not a copy, so changes through it change the record.
       */
      public List<ResultField> getFields() {
         return this.fields;
      }

      public void setFields(final List<ResultField> fieldsIn) {
         this.fields = fieldsIn;
      }

      @Override
      public Iterator<ResultField> iterator() {
         return this.fields.iterator();
      }
   }

   /** The milliseconds the service took for this set. */
   private int queryProcessingTime;
   /** True on the last set of a stream. */
   private boolean lastSet;
   /** The names of the columns the records hold. */
   private List<String> columnList = new ArrayList<String>();
   /** The records of this set. */
   private List<ResultRecord> records = new ArrayList<ResultRecord>();

   /**
    * Initialize this new instance.
    */
   public ResultSetResponse() {
      // JAXB and Jackson need this public no-argument constructor; fields are filled through the
      // setters.
   }

   /**
    * The value is in milliseconds and is kept as an int. That caps it at 2,147,483,647 ms, about
    * 24.8 days.
    */
   public int getQueryProcessingTime() {
      return this.queryProcessingTime;
   }

   public void setQueryProcessingTime(final int queryProcessingTimeIn) {
      this.queryProcessingTime = queryProcessingTimeIn;
   }

   /**
    * This stays false unless setLastSet(true) is called, so a set built without it never ends a
    * stream.
    */
   public boolean isLastSet() {
      return this.lastSet;
   }

   public void setLastSet(final boolean lastSetIn) {
      this.lastSet = lastSetIn;
   }

   /**
    * The column names are kept apart from the records, so a set with no records can still carry
    * them.
    */
   public List<String> getColumnList() {
      return this.columnList;
   }

   public void setColumnList(final List<String> columnListIn) {
      this.columnList = columnListIn;
   }

   public List<ResultRecord> getRecords() {
      return this.records;
   }

   public void setRecords(final List<ResultRecord> recordsIn) {
      this.records = recordsIn;
   }

   /**
    * Get the number of records in this set.
    * 
    * @return the number of records
    */
   public int recordSize() {
      return this.records.size();
   }

   /**
    * The iterator runs over the live records list, so removing through it removes records from the
    * set.
    */
   @Override
   public Iterator<ResultRecord> iterator() {
      return this.records.iterator();
   }
}
