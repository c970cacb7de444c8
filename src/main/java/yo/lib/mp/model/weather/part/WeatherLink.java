/*
 * Holds a weather link's url, text and short text, and moves them to and from a JSON object keyed
 * "url", "text" and "shortText". readJson and toJsonObject use the same three keys, so their
 * output and input match. shortText has no accessor and is set only through readJson.
 */
package yo.lib.mp.model.weather.part;

import java.util.LinkedHashMap;

import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.json.JsonUtils;

/**
 * A weather link (url, text and short text) that can be converted to/from json.
 */
public final class WeatherLink {
    private String url;
    private String text;
    private String shortText;

    public WeatherLink() {

    }

    public final String getText() {
        return this.text;
    }

    public final String getUrl() {
        return this.url;
    }

    /**
     * When json is null, the fields are cleared first, then read again below through
     * JsonUtils.getString with the same null object.
     */
    public final void readJson(JsonObject json) {
        if (json == null) {
            this.url = null;
            this.text = null;
            this.shortText = null;
        }
        this.url = JsonUtils.getString(json, "url");
        this.text = JsonUtils.getString(json, "text");
        this.shortText = JsonUtils.getString(json, "shortText");
    }

    public final void setText(String text) {
        this.text = text;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    public final JsonObject toJsonObject() {
        // LinkedHashMap keeps insertion order, so the JSON keys come out as url, text, shortText.
        LinkedHashMap map = new LinkedHashMap<>();
        JsonUtils.putString(map, "url", this.url);
        JsonUtils.putString(map, "text", this.text);
        JsonUtils.putString(map, "shortText", this.shortText);
        return new JsonObject(map);
    }

    @Override
    public String toString() {
        // Wraps each value in double quotes; a null field shows as "null" inside the quotes.
        return "url=\"" + this.url + "\", text=\"" + this.text + "\", shortText=\"" + this.shortText + "\"";
    }
}
