package gov.daltedor.csed.csiir.idr.kdd.dataservice.server.models;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The model which contains the schema of one data set: each field name with its Java type name,
 * such as "java.lang.Integer" or "java.util.List&lt;java.lang.String&gt;", the form that
 * {@link DataSetQueryRequest#toQueryString(Map)} takes.
 */
@XmlRootElement
public final class DataSetSchemaResponse {
   /** The field names and their Java type names, in schema order. */
   private Map<String, String> fields = new LinkedHashMap<String, String>();

   /**
    * The map is returned itself. It keeps schema order only while it is a LinkedHashMap, and
    * setFields may replace it with any map.
    */
   public Map<String, String> getFields() {
      return this.fields;
   }

   public void setFields(final Map<String, String> fieldsIn) {
      this.fields = fieldsIn;
   }
}
