package yo.lib.mp.model.landscape;

import java.util.HashMap;
import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import rs.lib.mp.json.JsonUtils;

/**
 * What the landscape server tells about a landscape: whether it is premium, and how many likes
 * and downloads it has. Kept in the landscape's info and saved with it as JSON.
 */
public final class ServerLandscapeInfo {
    private boolean premium;
    private int likesCount;
    private int downloadsCount;

    public boolean isPremium() {
        return premium;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    public int getLikesCount() {
        return likesCount;
    }

    public void setLikesCount(int likesCount) {
        this.likesCount = likesCount;
    }

    public int getDownloadsCount() {
        return downloadsCount;
    }

    public void setDownloadsCount(int downloadsCount) {
        this.downloadsCount = downloadsCount;
    }

    public String toJsonString() {
        Map<String, JsonElement> map = new HashMap<>();
        JsonUtils.putBoolean(map, "isPremium", premium);
        JsonUtils.putInt(map, "likesCount", likesCount);
        JsonUtils.putInt(map, "downloadsCount", downloadsCount);
        return JsonUtils.toJsonStringNonNull(new JsonObject(map));
    }

    @Override
    public String toString() {
        return "isPremium=" + premium + ", likesCount=" + likesCount + ", downloadsCount=" + downloadsCount;
    }

    /**
     * Reads the server's reply about one landscape; a missing count is 0 and a missing premium
     * flag is false.
     */
    public static ServerLandscapeInfo fromServerJson(JsonObject json) {
        ServerLandscapeInfo info = new ServerLandscapeInfo();
        info.premium = JsonUtils.getBoolean(json, "premium", false);
        info.likesCount = JsonUtils.getIntOrDefault(json, "likes", 0);
        info.downloadsCount = JsonUtils.getIntOrDefault(json, "downloads", 0);
        return info;
    }

    /**
     * Reads what toJsonString wrote; null or text that does not parse gives null.
     */
    public static ServerLandscapeInfo fromJsonStringOrNull(String text) {
        JsonObject json = JsonUtils.parseObjectSafe(text);
        if (json == null) return null;
        ServerLandscapeInfo info = new ServerLandscapeInfo();
        info.premium = JsonUtils.getBoolean(json, "isPremium", false);
        info.likesCount = JsonUtils.getIntOrDefault(json, "likesCount", 0);
        info.downloadsCount = JsonUtils.getIntOrDefault(json, "downloadsCount", 0);
        return info;
    }
}
