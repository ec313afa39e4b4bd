package gov.daltedor.csed.csiir.idr.kdd.dataservice.server.models;

/**
 * Valid formats in which the desired records can be returned. Raw means as the records were stored in the data file.
 * Text means as can be read by a human.
 */
public enum Format {

   /**
    * Each constant's name() is its identity, so renaming one changes the string valueOf() accepts
    * and the text an enum serializer writes.
    */
   Raw, Text
}
