package spry.model;

/**
 * Something tested in one pass: a lot insertion or a part insertion.
 */
public interface Insertion {

	String getId();
}
