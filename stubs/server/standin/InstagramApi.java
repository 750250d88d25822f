// Stand-in for the Instagram API that StatisticsRepository calls (part of StandInServer): answers
// computed from the in-memory data set loaded from data.json; follow and unfollow change that state.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers the app's Instagram requests from a JSON data set held in memory. The constructor
 * indexes users by pk and copies each one's following list into mutable sets, so follow and
 * unfollow change what later answers show while the loaded data stays as it was. answer() checks
 * the session cookie, then dispatches by path to builders that turn posts, stories, highlights and
 * user lists into GraphQL or REST JSON. Nothing here is synchronized; StandInServer takes a lock
 * on this object around each use.
 */
final class InstagramApi {

    final JsonObject data;
    final Set<String> mediaNames = new HashSet<>();
    private final long startedAt;
    private final Map<Long, JsonObject> users = new LinkedHashMap<>();
    private final Map<Long, Set<Long>> following = new LinkedHashMap<>();
    /** Follow requests sent to private accounts: requester -> requested. */
    private final Map<Long, Set<Long>> requested = new LinkedHashMap<>();
    private String baseUrl = "";

    InstagramApi(JsonObject data, long startedAt) {
        this.data = data;
        this.startedAt = startedAt;
        for (JsonElement element : data.getAsJsonArray("users")) {
            JsonObject user = element.getAsJsonObject();
            long pk = user.get("pk").getAsLong();
            users.put(pk, user);
            Set<Long> follows = new LinkedHashSet<>();
            user.getAsJsonArray("following").forEach(id -> follows.add(id.getAsLong()));
            following.put(pk, follows);
            requested.put(pk, new LinkedHashSet<>());
        }
        collectMediaNames(data);
    }

    void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /** Every "picture", "image", "video", "cover" and "link" value of the data names a served file. */
    private void collectMediaNames(JsonElement element) {
        if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                String key = entry.getKey();
                if (entry.getValue().isJsonPrimitive()
                        && List.of("picture", "image", "video", "cover", "link").contains(key)) {
                    mediaNames.add(entry.getValue().getAsString());
                } else {
                    collectMediaNames(entry.getValue());
                }
            }
        } else if (element.isJsonArray()) {
            element.getAsJsonArray().forEach(this::collectMediaNames);
        }
    }

    // ---- state

    JsonObject user(long pk) {
        return users.get(pk);
    }

    /** The account whose session cookie the request carries, or null. */
    JsonObject sessionUser(StandInServer.Request request) {
        String session = request.cookie("sessionid");
        if (session == null) return null;
        for (JsonObject user : users.values()) {
            if (user.has("session") && user.get("session").getAsString().equals(session)) return user;
        }
        return null;
    }

    boolean follows(long who, long whom) {
        return following.get(who).contains(whom);
    }

    List<Long> followers(long pk) {
        List<Long> result = new ArrayList<>();
        for (Map.Entry<Long, Set<Long>> entry : following.entrySet()) {
            if (entry.getValue().contains(pk)) result.add(entry.getKey());
        }
        return result;
    }

    /** Whether viewer may see the owner's posts and stories: public, own or followed. */
    boolean canSee(JsonObject viewer, long owner) {
        JsonObject user = users.get(owner);
        return !user.get("is_private").getAsBoolean()
                || (viewer != null && (pk(viewer) == owner || follows(pk(viewer), owner)));
    }

    static long pk(JsonObject user) {
        return user.get("pk").getAsLong();
    }

    JsonObject postByShortcode(String shortcode) {
        for (JsonElement element : data.getAsJsonArray("posts")) {
            JsonObject post = element.getAsJsonObject();
            if (post.get("shortcode").getAsString().equals(shortcode)) return post;
        }
        return null;
    }

    long timestamp(JsonObject item) {
        // Ages in minutes count back from server start, so the data's times move with each run:
        // age_min 90 gives startedAt minus 5400 seconds.
        return startedAt - item.get("age_min").getAsLong() * 60;
    }

    String mediaUrl(String name) {
        return baseUrl + "media/" + name;
    }

    String mediaUrl(String name, int width) {
        return baseUrl + "media/" + name + "?w=" + width;
    }

    // ---- shapes shared by several answers

    /** One file at several widths: GraphQL resources (src) or REST versions (url). */
    JsonArray versions(String name, boolean graph, int... widths) {
        JsonArray array = new JsonArray();
        for (int width : widths) {
            JsonObject version = new JsonObject();
            version.addProperty(graph ? "src" : "url", mediaUrl(name, width));
            array.add(version);
        }
        return array;
    }

    /** A GraphQL owner: UserShort with the id as a string. */
    JsonObject ownerShort(long pk) {
        JsonObject owner = userShort(pk);
        owner.remove("pk");
        owner.addProperty("id", String.valueOf(pk));
        return owner;
    }

    /** A post as the web's shortcode_media (GraphQL node): post page, embed page, feed and IGTV edges. */
    JsonObject shortcodeMedia(JsonObject post) {
        JsonObject media = new JsonObject();
        String type = post.get("type").getAsString();
        media.addProperty("__typename", type);
        media.addProperty("id", post.get("id").getAsString());
        media.addProperty("shortcode", post.get("shortcode").getAsString());
        fillGraphMedia(media, post);
        if (post.has("igtv")) media.addProperty("title", post.get("title").getAsString());
        media.addProperty("thumbnail_src", mediaUrl(image(post), 320));
        media.add("thumbnail_resources", versions(image(post), true, 150, 240, 320));
        media.addProperty("taken_at_timestamp", timestamp(post));
        JsonArray captions = new JsonArray();
        if (post.has("caption")) {
            captions.add(StandInServer.wrap("node", text(post.get("caption").getAsString())));
        }
        media.add("edge_media_to_caption", StandInServer.wrap("edges", captions));
        media.add("edge_media_to_comment", count(post.get("comments").getAsInt()));
        media.add("owner", ownerShort(post.get("owner").getAsLong()));
        if (type.equals("GraphSidecar")) {
            JsonArray edges = new JsonArray();
            for (JsonElement element : post.getAsJsonArray("children")) {
                JsonObject child = element.getAsJsonObject();
                JsonObject node = new JsonObject();
                node.addProperty("__typename", child.has("video") ? "GraphVideo" : "GraphImage");
                node.addProperty("id", child.get("id").getAsString());
                node.addProperty("shortcode", post.get("shortcode").getAsString());
                fillGraphMedia(node, child);
                edges.add(StandInServer.wrap("node", node));
            }
            media.add("edge_sidecar_to_children", StandInServer.wrap("edges", edges));
        }
        return media;
    }

    /** The first child's image stands for a sidecar. */
    private String image(JsonObject post) {
        if (post.has("image")) return post.get("image").getAsString();
        return post.getAsJsonArray("children").get(0).getAsJsonObject().get("image").getAsString();
    }

    private void fillGraphMedia(JsonObject node, JsonObject item) {
        boolean video = item.has("video");
        String image = image(item);
        node.addProperty("is_video", video);
        node.addProperty("display_url", mediaUrl(image, 1080));
        node.add("display_resources", versions(image, true, 320, 640, 1080));
        if (video) {
            node.addProperty("video_url", mediaUrl(item.get("video").getAsString()));
            node.addProperty("video_duration", item.get("duration").getAsDouble());
        }
    }

    private static JsonObject text(String text) {
        JsonObject node = new JsonObject();
        node.addProperty("text", text);
        return node;
    }

    private static JsonObject count(int count) {
        JsonObject object = new JsonObject();
        object.addProperty("count", count);
        return object;
    }

    // ---- the API (paths relative to instalib.baseUrl; every request carries the session cookie)

    StandInServer.Reply answer(StandInServer.Request request) {
        JsonObject me = sessionUser(request);
        // Every path needs a sessionid cookie equal to some user's "session" value; otherwise a
        // 401 comes back before any routing.
        if (me == null) return fail(401, "login required");
        String path = request.path;
        Matcher m;
        if (path.equals("/api/v1/accounts/current_user/")) {
            return ok(StandInServer.wrap("user", userShort(pk(me))));
        }
        if ((m = match("/api/v1/users/(\\d+)/info/", path)) != null) {
            return userInfo(id(m));
        }
        if (path.equals("/web/search/topsearch/")) {
            return search(request.param("query"));
        }
        if ((m = match("/api/v1/friendships/show/(\\d+)/", path)) != null) {
            return users.containsKey(id(m)) ? ok(friendship(pk(me), id(m))) : fail(404, "user not found");
        }
        if (path.equals("/api/v1/friendships/show_many/")) {
            JsonObject statuses = new JsonObject();
            for (String id : String.valueOf(request.param("user_ids")).split(",")) {
                if (id.trim().matches("\\d+") && users.containsKey(Long.parseLong(id.trim()))) {
                    statuses.add(id.trim(), friendship(pk(me), Long.parseLong(id.trim())));
                }
            }
            return ok(StandInServer.wrap("friendship_statuses", statuses));
        }
        if ((m = match("/api/v1/friendships/(create|destroy)/(\\d+)/", path)) != null) {
            return follow(pk(me), Long.parseLong(m.group(2)), m.group(1).equals("create"));
        }
        if (path.equals("/graphql/query/")) {
            return graphql(me, request.param("query_hash"),
                    JsonParser.parseString(String.valueOf(request.param("variables"))).getAsJsonObject());
        }
        if ((m = match("/api/v1/feed/user/(\\d+)/reel_media/", path)) != null) {
            return storyReel(me, id(m));
        }
        if (path.equals("/api/v1/feed/reels_tray/")) {
            return storyTray(me);
        }
        // The optional _suffix after the media id is matched and dropped, so 123_456 finds story
        // 123; only the story's owner gets its viewer list.
        if ((m = match("/api/v1/media/(\\d+)(?:_\\d+)?/list_reel_media_viewer/", path)) != null) {
            JsonObject story = find("stories", id(m));
            if (story == null || story.get("owner").getAsLong() != pk(me)) return fail(404, "story not found");
            return ok(page(story.getAsJsonArray("viewers"), request.param("max_id")));
        }
        if ((m = match("/api/v1/friendships/(\\d+)/followers/", path)) != null) {
            if (!users.containsKey(id(m))) return fail(404, "user not found");
            JsonArray ids = new JsonArray();
            // A private account the viewer cannot see gives an empty first page with status ok,
            // not an error.
            if (canSee(me, id(m))) followers(id(m)).forEach(ids::add);
            return ok(page(ids, request.param("max_id")));
        }
        if ((m = match("/api/v1/media/(\\d+)(?:_\\d+)?/info/", path)) != null) {
            return mediaInfo(me, id(m));
        }
        if ((m = match("/p/([^/]+)/", path)) != null) {
            JsonObject post = postByShortcode(m.group(1));
            if (post == null || !canSee(me, post.get("owner").getAsLong())) return fail(404, "media not found");
            return ok(StandInServer.wrap("graphql", StandInServer.wrap("shortcode_media", shortcodeMedia(post))));
        }
        return fail(404, "unknown path " + path);
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static long id(Matcher m) {
        return Long.parseLong(m.group(1));
    }

    private static StandInServer.Reply ok(JsonObject answer) {
        answer.addProperty("status", "ok");
        return StandInServer.Reply.json(200, answer);
    }

    private static StandInServer.Reply fail(int status, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "fail");
        answer.addProperty("message", message);
        return StandInServer.Reply.json(status, answer);
    }

    /** An item (with "id") of one of the data's lists, or null. */
    private JsonObject find(String list, long id) {
        for (JsonElement element : data.getAsJsonArray(list)) {
            if (element.getAsJsonObject().get("id").getAsLong() == id) return element.getAsJsonObject();
        }
        return null;
    }

    JsonObject userShort(long pk) {
        JsonObject user = users.get(pk);
        JsonObject answer = new JsonObject();
        answer.addProperty("pk", pk);
        answer.addProperty("username", user.get("username").getAsString());
        answer.addProperty("full_name", user.get("full_name").getAsString());
        answer.addProperty("profile_pic_url", mediaUrl(user.get("picture").getAsString(), 150));
        answer.addProperty("is_private", user.get("is_private").getAsBoolean());
        answer.addProperty("is_verified", user.get("is_verified").getAsBoolean());
        return answer;
    }

    private StandInServer.Reply userInfo(long pk) {
        if (!users.containsKey(pk)) return fail(404, "user not found");
        JsonObject info = userShort(pk);
        String picture = users.get(pk).get("picture").getAsString();
        info.add("hd_profile_pic_url_info", versions(picture, false, 1080).get(0));
        info.add("hd_profile_pic_versions", versions(picture, false, 320, 640));
        info.addProperty("media_count", posts(pk, false).size());
        info.addProperty("follower_count", followers(pk).size());
        info.addProperty("following_count", following.get(pk).size());
        return ok(StandInServer.wrap("user", info));
    }

    private StandInServer.Reply search(String query) {
        String q = String.valueOf(query).toLowerCase(Locale.ROOT);
        JsonArray found = new JsonArray();
        for (long pk : users.keySet()) {
            JsonObject user = users.get(pk);
            if (user.get("username").getAsString().toLowerCase(Locale.ROOT).contains(q)
                    || user.get("full_name").getAsString().toLowerCase(Locale.ROOT).contains(q)) {
                found.add(StandInServer.wrap("user", userShort(pk)));
            }
        }
        return ok(StandInServer.wrap("users", found));
    }

    JsonObject friendship(long me, long pk) {
        JsonObject status = new JsonObject();
        status.addProperty("following", follows(me, pk));
        status.addProperty("outgoing_request", requested.get(me).contains(pk));
        return status;
    }

    /** Follow (a private account gets a request instead) or unfollow (also drops a request). */
    private StandInServer.Reply follow(long me, long pk, boolean create) {
        if (!users.containsKey(pk)) return fail(404, "user not found");
        // Following oneself or an account already followed changes nothing but still answers ok. A
        // request to a private account stays pending, because nothing in this class moves it into
        // following, unlike the real service, where the owner can approve it.
        if (create && me != pk && !follows(me, pk)) {
            if (users.get(pk).get("is_private").getAsBoolean()) {
                requested.get(me).add(pk);
            } else {
                following.get(me).add(pk);
            }
        } else if (!create) {
            following.get(me).remove(pk);
            requested.get(me).remove(pk);
        }
        return ok(StandInServer.wrap("friendship_status", friendship(me, pk)));
    }

    /** The owner's posts in data order (newest first): IGTV ones or the others. */
    private List<JsonObject> posts(long owner, boolean igtv) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement element : data.getAsJsonArray("posts")) {
            JsonObject post = element.getAsJsonObject();
            if (post.get("owner").getAsLong() == owner && post.has("igtv") == igtv) result.add(post);
        }
        return result;
    }

    // ---- GraphQL: feed page, IGTV page, highlights tray, highlight reel items

    private StandInServer.Reply graphql(JsonObject me, String hash, JsonObject variables) {
        switch (String.valueOf(hash)) {
            case "user_feed":
                return mediaPage(me, variables, false, "edge_owner_to_timeline_media");
            case "user_igtv":
                return mediaPage(me, variables, true, "edge_felix_video_timeline");
            case "highlight_reels":
                return highlightsTray(me, Long.parseLong(variables.get("user_id").getAsString()));
            case "reels_media":
                return highlightItems(me, variables.getAsJsonArray("highlight_reel_ids"));
            default:
                return fail(400, "unknown query_hash");
        }
    }

    /** One page of `first` posts after the cursor (the id of the previous page's last post). */
    private StandInServer.Reply mediaPage(JsonObject me, JsonObject variables, boolean igtv, String edge) {
        long owner = Long.parseLong(variables.get("id").getAsString());
        // An unknown owner gives data.user null with status ok instead of an error.
        if (!users.containsKey(owner)) return ok(StandInServer.wrap("data", nullUser()));
        List<JsonObject> posts = posts(owner, igtv);
        int first = variables.has("first") ? variables.get("first").getAsInt() : 12;
        String after = variables.has("after") && !variables.get("after").isJsonNull()
                ? variables.get("after").getAsString() : "";
        int start = 0;
        // The cursor is a post id, and an id not in the list leaves start at the end, so the page
        // is empty. With posts p1 to p5, after p2 and first 2, the page is p3 and p4,
        // has_next_page is true and end_cursor is p4.
        if (!after.isEmpty()) {
            start = posts.size();
            for (int i = 0; i < posts.size(); i++) {
                if (posts.get(i).get("id").getAsString().equals(after)) start = i + 1;
            }
        }
        // A private account the viewer cannot see still reports its post count but has no edges.
        if (!canSee(me, owner)) start = posts.size();
        int end = Math.min(start + first, posts.size());
        JsonArray edges = new JsonArray();
        for (JsonObject post : posts.subList(start, end)) {
            edges.add(StandInServer.wrap("node", shortcodeMedia(post)));
        }
        JsonObject pageInfo = new JsonObject();
        pageInfo.addProperty("has_next_page", end < posts.size());
        pageInfo.addProperty("end_cursor", end < posts.size() ? posts.get(end - 1).get("id").getAsString() : null);
        JsonObject media = new JsonObject();
        media.addProperty("count", posts.size());
        media.add("page_info", pageInfo);
        media.add("edges", edges);
        return ok(StandInServer.wrap("data", StandInServer.wrap("user", StandInServer.wrap(edge, media))));
    }

    private static JsonObject nullUser() {
        JsonObject data = new JsonObject();
        data.add("user", JsonNull.INSTANCE);
        return data;
    }

    private StandInServer.Reply highlightsTray(JsonObject me, long owner) {
        if (!users.containsKey(owner)) return ok(StandInServer.wrap("data", nullUser()));
        JsonArray edges = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("highlights")) {
            JsonObject reel = element.getAsJsonObject();
            if (reel.get("owner").getAsLong() != owner || !canSee(me, owner)) continue;
            JsonObject node = new JsonObject();
            node.addProperty("id", reel.get("id").getAsString());
            node.addProperty("title", reel.get("title").getAsString());
            JsonObject cropped = new JsonObject();
            cropped.addProperty("url", mediaUrl(reel.get("cover").getAsString(), 150));
            node.add("cover_media_cropped_thumbnail", cropped);
            edges.add(StandInServer.wrap("node", node));
        }
        return ok(StandInServer.wrap("data", StandInServer.wrap("user",
                StandInServer.wrap("edge_highlight_reels", StandInServer.wrap("edges", edges)))));
    }

    private StandInServer.Reply highlightItems(JsonObject me, JsonArray reelIds) {
        JsonArray reels = new JsonArray();
        for (JsonElement reelId : reelIds) {
            JsonObject reel = find("highlights", Long.parseLong(reelId.getAsString()));
            if (reel == null || !canSee(me, reel.get("owner").getAsLong())) continue;
            JsonArray items = new JsonArray();
            for (JsonElement element : reel.getAsJsonArray("items")) {
                JsonObject item = element.getAsJsonObject();
                boolean video = item.has("video");
                JsonObject node = new JsonObject();
                node.addProperty("__typename", video ? "GraphStoryVideo" : "GraphStoryImage");
                node.addProperty("id", item.get("id").getAsString());
                node.addProperty("is_video", video);
                node.addProperty("display_url", mediaUrl(item.get("image").getAsString(), 1080));
                node.addProperty("taken_at_timestamp", timestamp(item));
                node.addProperty("expiring_at_timestamp", timestamp(item) + DAY);
                node.add("display_resources", versions(item.get("image").getAsString(), true, 640, 1080));
                if (video) {
                    node.addProperty("video_duration", item.get("duration").getAsDouble());
                    node.add("video_resources", versions(item.get("video").getAsString(), true, 480, 720));
                }
                items.add(node);
            }
            reels.add(StandInServer.wrap("items", items));
        }
        return ok(StandInServer.wrap("data", StandInServer.wrap("reels_media", reels)));
    }

    private static final long DAY = 24 * 60 * 60;

    // ---- stories

    private boolean active(JsonObject story) {
        // A story is active for one day after its timestamp. Expired stories drop out of reels and
        // the tray, but mediaInfo still finds them by id.
        return timestamp(story) + DAY > startedAt;
    }

    /** A story as a REST media item (image_versions2, video_versions). */
    private JsonObject storyItem(JsonObject story, boolean own) {
        long owner = story.get("owner").getAsLong();
        JsonObject item = new JsonObject();
        item.addProperty("pk", story.get("id").getAsLong());
        item.addProperty("media_type", story.has("video") ? 2 : 1);
        item.add("image_versions2", StandInServer.wrap("candidates",
                versions(story.get("image").getAsString(), false, 1080, 320)));
        if (story.has("video")) {
            item.addProperty("video_duration", story.get("duration").getAsDouble());
            item.add("video_versions", versions(story.get("video").getAsString(), false, 720));
        }
        item.addProperty("taken_at", timestamp(story));
        item.addProperty("expiring_at", timestamp(story) + DAY);
        item.add("user", userShort(owner));
        if (own) item.addProperty("viewer_count", story.getAsJsonArray("viewers").size());
        return item;
    }

    private StandInServer.Reply storyReel(JsonObject me, long owner) {
        if (!users.containsKey(owner)) return fail(404, "user not found");
        JsonArray items = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("stories")) {
            JsonObject story = element.getAsJsonObject();
            if (story.get("owner").getAsLong() == owner && active(story) && canSee(me, owner)) {
                // viewer_count appears only when the viewer owns the reel.
                items.add(storyItem(story, owner == pk(me)));
            }
        }
        return ok(StandInServer.wrap("items", items));
    }

    /** Accounts the logged-in one follows that have active stories, latest story first. */
    private StandInServer.Reply storyTray(JsonObject me) {
        Map<Long, Long> latest = new LinkedHashMap<>();
        for (JsonElement element : data.getAsJsonArray("stories")) {
            JsonObject story = element.getAsJsonObject();
            long owner = story.get("owner").getAsLong();
            // Only followed accounts count, so the user's own stories reach the tray only if the
            // data lists the user as following itself.
            if (follows(pk(me), owner) && active(story)) latest.merge(owner, timestamp(story), Math::max);
        }
        List<Long> owners = new ArrayList<>(latest.keySet());
        owners.sort((a, b) -> Long.compare(latest.get(b), latest.get(a)));
        JsonArray tray = new JsonArray();
        for (long owner : owners) {
            tray.add(StandInServer.wrap("user", userShort(owner)));
        }
        return ok(StandInServer.wrap("tray", tray));
    }

    /** One page of users (ids) after max_id (an offset), list_page_size long. */
    private JsonObject page(JsonArray ids, String maxId) {
        int size = data.get("list_page_size").getAsInt();
        // With list_page_size 2 and 5 ids, max_id 4 gives the last id and next_max_id null; a
        // max_id that is not a number starts at 0.
        int start = maxId != null && maxId.matches("\\d+") ? Math.min(Integer.parseInt(maxId), ids.size()) : 0;
        int end = Math.min(start + size, ids.size());
        JsonArray page = new JsonArray();
        for (int i = start; i < end; i++) page.add(userShort(ids.get(i).getAsLong()));
        JsonObject answer = new JsonObject();
        answer.add("users", page);
        answer.addProperty("next_max_id", end < ids.size() ? String.valueOf(end) : null);
        return answer;
    }

    // ---- media by id: a story

    private StandInServer.Reply mediaInfo(JsonObject me, long id) {
        JsonObject story = find("stories", id);
        if (story == null || !canSee(me, story.get("owner").getAsLong())) return fail(404, "media not found");
        JsonArray items = new JsonArray();
        items.add(storyItem(story, story.get("owner").getAsLong() == pk(me)));
        return ok(StandInServer.wrap("items", items));
    }
}
