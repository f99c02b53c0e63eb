/*
 * Supplies extra string key-value parameters on demand.
 */
package app.tracker;

import java.util.Map;

public interface ParamsProvider {
    Map<String, String> getParams();
}
