/*
 * Cleans caller-given attributes before they are sent. sanitize normalises each key and keeps it
 * only when it is valid and at most 50 characters; limit then caps the key count through
 * CommonUtils.truncate. productsToJson and buildPage shape commerce products into paged event
 * bodies.
 */
package io.selvedex.sdk.utils;

import app.selvedex.facade.SelveDexFacade;

import io.selvedex.sdk.component.AbxLog;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keys and values of event attributes, user properties and commerce products.
 */
public class AttributeUtils {

    /**
     * Trims and lower-cases the key, turns spaces into "_" and drops every other character that is
     * not a letter, digit, "_" or ":" (so the "abx:" and "c:" prefixes stay). May return "".
     */
    public static String normalizeKey(String key) {
        if (key == null) return "";
        // Locale.US keeps lower-casing the same whatever the device locale. Example: "  User
        // Name!" becomes "user_name!" here and "user_name" after the next line, and "Café" ends as
        // "caf".
        String k = key.trim().toLowerCase(Locale.US).replaceAll("\\s+", "_");
        return k.replaceAll("[^a-z0-9_:]", "");
    }

    /** A key is letters, digits and "_", after at most one "prefix:". */
    public static boolean isValidKey(String key) {
        // "c:price" passes; "a:b:c", "c1:price" and "abx:" fail, because the prefix is letters
        // only and the body needs at least one character.
        return key.matches("([a-z]+:)?[a-z0-9_]+");
    }

    /** The attributes with normalised keys; invalid keys and keys over 50 characters are dropped. */
    public static JSONObject sanitize(JSONObject attributes) {
        JSONObject result = new JSONObject();
        Iterator<String> keys = attributes.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String normalized = normalizeKey(key);
            if (normalized.isEmpty() || normalized.length() > 50 || !isValidKey(normalized)) {
                AbxLog.w("invalid attribute key dropped: " + key, true);
                continue;
            }
            try {
                // Two keys that normalise alike, such as "Name" and "name ", share one result key,
                // and the one iterated later wins.
                result.put(normalized, attributes.opt(key));
            } catch (JSONException e) {
                AbxLog.e(e, true);
            }
        }
        return result;
    }

    /** Keeps at most maxKeys attributes, logging where the extra ones were dropped. */
    public static JSONObject limit(JSONObject attributes, String where, int maxKeys) {
        if (attributes.length() > maxKeys) {
            AbxLog.w(where + ": attributes over the limit of " + maxKeys + " keys are dropped", true);
        }
        // truncate always returns a new object, so the caller's attributes are never changed, even
        // when they are under the limit.
        return CommonUtils.truncate(attributes, maxKeys);
    }

    public static JSONArray productsToJson(List<SelveDexFacade.CommerceProduct> products) throws JSONException {
        JSONArray array = new JSONArray();
        for (SelveDexFacade.CommerceProduct product : products) {
            JSONObject item = new JSONObject();
            item.put("product_id", product.getProductId());
            item.put("product_name", product.getProductName());
            item.put("price", product.getPrice());
            item.put("sale_price", product.getSalePrice());
            item.put("quantity", product.getQuantity());
            // JSONObject.put with a null value leaves the key out, so a product without currency
            // or attributes has no such field.
            item.put("currency", product.getCurrency() == null ? null : product.getCurrency().toString());
            item.put("category", product.getCategories() == null ? new JSONArray() : new JSONArray(product.getCategories().categories));
            item.put("product_attrs", product.getAttributes());
            array.put(item);
        }
        return array;
    }

    /** One page of a paged event: the extra attributes plus the page's products under "items". */
    public static JSONObject buildPage(JSONArray products, JSONObject extraAttributes) {
        // The extra attributes are copied into a new map, so adding "items" leaves the caller's
        // object unchanged; an "items" key among them is replaced by the products.
        JSONObject page = new JSONObject(CommonUtils.getMapFromJSONObject(extraAttributes));
        try {
            page.put("items", products);
        } catch (JSONException e) {
            AbxLog.e(e, true);
        }
        return page;
    }
}
