/*
 * resolveUrl reads url and uses setBaseUrl's value when this object or its url is null.
 */
package app.tracker;

/**
 * One request. A url given here replaces the base URL for that request.
 */
public class RequestContext {
    public final String url;

    public RequestContext(String url) {
        this.url = url;
    }
}
