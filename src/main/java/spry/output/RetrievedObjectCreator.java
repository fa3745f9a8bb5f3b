package spry.output;

/**
 * Creates (and adds to its model) the object for the next row read back from a database table.
 * @param <T> the row type of the model
 */
public interface RetrievedObjectCreator<T> {

	T instantiateNextRow();
}
