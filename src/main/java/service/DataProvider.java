/*
 * Reads the single value for the key it was bound to when made.
 */
package service;

/**
 * Reads the current value under the key it was made for.
 */
public interface DataProvider {
    Object getValue();
}
