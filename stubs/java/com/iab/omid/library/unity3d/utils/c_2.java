/*
 * Stand-in for the Open Measurement SDK's JSON utilities (not served by any registry here).
 */
package com.iab.omid.library.unity3d.utils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class c_2 {

    /** True when the two states hold the same keys and values; two nulls are equal. */
    public static boolean h(JSONObject x, JSONObject y) {
        if (x == null || y == null) {
            return x == y;
        }
        if (x.length() != y.length()) {
            return false;
        }
        for (Iterator<String> keys = x.keys(); keys.hasNext();) {
            String key = keys.next();
            if (!y.has(key) || !same(x.opt(key), y.opt(key))) {
                return false;
            }
        }
        return true;
    }

    private static boolean same(Object x, Object y) {
        if (x instanceof JSONObject && y instanceof JSONObject) {
            return h((JSONObject) x, (JSONObject) y);
        }
        if (x instanceof JSONArray && y instanceof JSONArray) {
            JSONArray a = (JSONArray) x;
            JSONArray b = (JSONArray) y;
            if (a.length() != b.length()) {
                return false;
            }
            for (int i = 0; i < a.length(); i++) {
                if (!same(a.opt(i), b.opt(i))) {
                    return false;
                }
            }
            return true;
        }
        return x.equals(y);
    }
}
