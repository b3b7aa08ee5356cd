/*
 * Builder collecting properties into one JSON object; put returns this so calls chain.
 */
package io.selvedex.sdk.domain.model;

import org.json.JSONException;
import org.json.JSONObject;

/** User properties to save: key to type-tagged value. */
public class UserProperty {
    public final JSONObject properties = new JSONObject();

    /**
     * A repeated key replaces the earlier value; JSONObject.put throws JSONException for a null
     * key or a non-finite number.
     */
    public UserProperty put(String key, Object value) throws JSONException {
        properties.put(key, value);
        return this;
    }
}
