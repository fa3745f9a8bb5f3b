package spry.model;

/**
 * A class of model views kept by a ModelClassFactory, known by its identifier.
 */
public interface ModelClass {

	String getIdentifier();
}
