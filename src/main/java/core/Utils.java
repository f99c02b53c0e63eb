/*
 * Static helpers shared across the library: a warning that returns its condition, empty-text
 * checks, building and merging JSON objects from bundles, maps and key-value lists, and SHA-256
 * hashing to hex.
 */
package core;

import android.os.Bundle;
import android.text.TextUtils;

import log.Logger;

import java.math.BigInteger;
import java.security.*;
import java.util.*;

import org.json.*;

public final class Utils {

    /**
     * Logs the message as a warning when the condition holds, and returns the condition.
     */
    public static boolean warnIf(boolean condition, String message) {
        if (condition) {
            Logger.w(message);
        }
        // Returning the condition lets a caller log and bail out in one step, as in if (warnIf(x,
        // msg)) return.
        return condition;
    }

    public static boolean isEmpty(String text) {
        return TextUtils.isEmpty(text);
    }

    public static JSONObject toJson(Bundle bundle) {
        JSONObject json = new JSONObject();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                // wrap turns collections, arrays and maps into JSON forms; a value it can't wrap
                // gives null, which put then treats as removing the key.
                put(json, key, JSONObject.wrap(bundle.get(key)));
            }
        }
        return json;
    }

    /**
     * A new object of the given keys and values, in turn.
     */
    public static JSONObject json(Object... keysAndValues) {
        return put(new JSONObject(), keysAndValues);
    }

    /**
     * Puts the keys and values, in turn, into target; a null value removes its key.
     */
    public static JSONObject put(JSONObject target, Object... keysAndValues) {
        // Arguments must come as key, value pairs with String keys: an odd count throws
        // ArrayIndexOutOfBoundsException and a non-String key throws ClassCastException. Only a
        // JSONException, such as one for a NaN double, is caught and logged, and the loop then
        // goes on to the next pair.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            try {
                target.put((String) keysAndValues[i], keysAndValues[i + 1]);
            } catch (JSONException e) {
                Logger.w("Not a JSON value under " + keysAndValues[i]);
            }
        }
        return target;
    }

    public static JSONObject merge(JSONObject into, JSONObject from) {
        if (from != null) {
            for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // A key already present in into is overwritten by the value from from.
                put(into, key, from.opt(key));
            }
        }
        return into;
    }

    public static JSONObject merge(JSONObject into, Map<String, ?> from) {
        if (from != null) {
            for (Map.Entry<String, ?> entry : from.entrySet()) {
                put(into, entry.getKey(), entry.getValue());
            }
        }
        return into;
    }

    /**
     * Lowercase hex of the SHA-256 of the text.
     */
    public static String hash(String text) {
        try {
            // BigInteger drops leading zero bytes, so %064x pads back to the full 64 hex digits of
            // the 32-byte digest. getBytes uses the platform charset.
            return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(text.getBytes())));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
    }
}
