package spry.ext.carsem.vitesco;

/**
 * Outcome of one lot substrate of a MES file, saved by {@link VitescoSaver}.
 */
public class OutputRecord {
	String mesFile;
	boolean successful;
	String lotId;
	int quantity;
	String generatedFile;
	java.sql.Date createDate;
}
