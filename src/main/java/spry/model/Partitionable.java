package spry.model;

/**
 * Marks model objects that can be grouped (partitioned) by their attributes, e.g. parts in charts.
 */
public interface Partitionable {
}
