/*
 * Receives the comma-joined experiment versions each time setAbHeader sees them change.
 */
package abtest;

/**
 * Told the new AB versions string when it changes.
 */
public interface AbTestListener {
    void onAbVersionsChanged(String abVersions);
}
