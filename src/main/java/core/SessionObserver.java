/*
 * A SessionListener placed in the core package, with no members of its own.
 */
package core;

import app.tracker.SessionListener;

public interface SessionObserver extends SessionListener {
}
