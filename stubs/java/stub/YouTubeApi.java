package stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the YouTube Data API v3: channels (a channel's uploads playlist), playlistItems and
 * search (by q, optionally in a channelId), paged with maxResults and pageToken, over the videos of
 * stubs/data/youtube/videos.tsv, in the JSON shapes of the real API.
 */
final class YouTubeApi {

    static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServer.query(exchange);
        if (query.get("key") == null || query.get("key").isEmpty()) {
            StubServer.sendJson(exchange, 403, "{\"error\":{\"code\":403,\"message\":\"The request is missing a valid API key.\","
                    + "\"errors\":[{\"reason\":\"forbidden\"}]}}");
            return;
        }
        String path = exchange.getRequestURI().getPath();
        String call = path.substring(path.lastIndexOf('/') + 1);
        // videoId, playlistId, channelId, publishedAt, title, description, thumbnail (a file in images/)
        List<String[]> found = new ArrayList<>();
        for (String[] video : StubServer.readTable("youtube/videos.tsv")) {
            if (call.equals("channels") && video[2].equals(query.get("id"))) {
                String uploads = "UU" + video[2].substring(2);
                StubServer.sendJson(exchange, 200, "{\"kind\":\"youtube#channelListResponse\",\"items\":[{\"kind\":\"youtube#channel\",\"id\":"
                        + StubServer.json(video[2]) + ",\"contentDetails\":{\"relatedPlaylists\":{\"uploads\":" + StubServer.json(uploads) + "}}}]}");
                return;
            } else if (call.equals("playlistItems") ? video[1].equals(query.get("playlistId")) : call.equals("search") && matches(video, query)) {
                found.add(video);
            }
        }
        if (call.equals("channels")) {
            StubServer.sendJson(exchange, 200, "{\"kind\":\"youtube#channelListResponse\",\"items\":[]}");
        } else if (call.equals("playlistItems") || call.equals("search")) {
            StubServer.sendJson(exchange, 200, page(call, found, query));
        } else {
            StubServer.sendJson(exchange, 404, "{\"error\":{\"code\":404,\"message\":\"Not Found\"}}");
        }
    }

    /** Every word of q is in the title or the description. */
    private static boolean matches(String[] video, Map<String, String> query) {
        String text = (video[4] + " " + video[5]).toLowerCase(Locale.ROOT);
        for (String word : query.getOrDefault("q", "").toLowerCase(Locale.ROOT).split("\\s+")) {
            if (!text.contains(word)) {
                return false;
            }
        }
        return query.get("channelId") == null || query.get("channelId").equals(video[2]);
    }

    private static String page(String call, List<String[]> videos, Map<String, String> query) {
        int size = Math.min(50, Integer.parseInt(query.getOrDefault("maxResults", "5")));
        String token = query.get("pageToken");
        int start = token == null ? 0 : Integer.parseInt(token.substring(1));
        int end = Math.min(videos.size(), start + size);
        StringBuilder json = new StringBuilder("{\"kind\":\"youtube#" + (call.equals("search") ? "searchListResponse" : "playlistItemListResponse") + "\"");
        if (end < videos.size()) {
            json.append(",\"nextPageToken\":\"p").append(end).append('"');
        }
        json.append(",\"pageInfo\":{\"totalResults\":").append(videos.size()).append(",\"resultsPerPage\":").append(size).append("},\"items\":[");
        for (int i = start; i < end; i++) {
            String[] video = videos.get(i);
            String snippet = "\"snippet\":{\"publishedAt\":" + StubServer.json(video[3]) + ",\"channelId\":" + StubServer.json(video[2])
                    + ",\"title\":" + StubServer.json(video[4]) + ",\"description\":" + StubServer.json(video[5])
                    + ",\"thumbnails\":{\"default\":{\"url\":\"http://localhost:" + StubServer.PORT + "/images/" + video[6]
                    + "\",\"width\":120,\"height\":90},\"medium\":{\"url\":\"http://localhost:" + StubServer.PORT + "/images/" + video[6]
                    + "\",\"width\":320,\"height\":180}}";
            json.append(i > start ? "," : "");
            if (call.equals("search")) {
                json.append("{\"kind\":\"youtube#searchResult\",\"id\":{\"kind\":\"youtube#video\",\"videoId\":").append(StubServer.json(video[0]))
                        .append("},").append(snippet).append("}}");
            } else {
                json.append("{\"kind\":\"youtube#playlistItem\",\"id\":").append(StubServer.json(video[1] + "." + video[0])).append(',')
                        .append(snippet).append(",\"playlistId\":").append(StubServer.json(video[1])).append(",\"position\":").append(i)
                        .append(",\"resourceId\":{\"kind\":\"youtube#video\",\"videoId\":").append(StubServer.json(video[0])).append("}}}");
            }
        }
        return json.append("]}").toString();
    }

    private YouTubeApi() {
    }
}
