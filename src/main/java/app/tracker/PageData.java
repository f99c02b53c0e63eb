package app.tracker;

import org.json.JSONObject;

/**
 * Page descriptor: path and title strings plus a free-form JSON object for anything else.
 */
public interface PageData {
    /**
     * Page path
     */
    String path();

    /**
     * Page title
     */
    String title();

    /**
     * Additional info about page
     */
    JSONObject getExtras();
}
