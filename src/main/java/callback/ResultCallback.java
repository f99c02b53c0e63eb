/*
 * Adds no members; sendData calls its onSuccess and onFailure on the background executor.
 */
package callback;

import app.tracker.RequestCallback;

public interface ResultCallback extends RequestCallback {
}
