/*
 * Gson wrappers that turn any parse exception into a logged null result, so callers must check for
 * null instead of catching.
 */
package yo.lib.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import v4.Logger;

/**
 * Utility class to abstract gson utility methods
 */
public class GsonUtils {

    public static <T> T fromJson(String json, Class<T> clazz) {
        try {
            return new Gson().fromJson(json, clazz);
        } catch (Exception ex) {
            Logger.logException(ex);
            return null;
        }
    }

    /**
     * Takes a TypeToken so generic targets such as lists keep their element type, which a plain
     * Class cannot carry.
     */
    public static <T> T fromJson(String json, TypeToken<T> token) {
        try {
            return new Gson().fromJson(json, token.getType());
        } catch (Exception ex) {
            Logger.logException(ex);
            return null;
        }
    }

}
