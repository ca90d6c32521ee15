package stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Stand-in for the Twitter REST API 1.1 with application-only auth: oauth2/token hands out bearer
 * tokens; statuses/user_timeline.json and lists/statuses.json answer from
 * stubs/data/twitter/tweets.tsv and lists.tsv, newest first, honouring count, since_id and
 * max_id; friendships/create.json follows a user. Each token may ask the timelines
 * stubs.twitter.limit times (15 by default) in 15 minutes; then the answer is 429 with the
 * rate-limit headers.
 */
final class TwitterApi {

    private static final long WINDOW_SECONDS = 15 * 60;
    private static final Set<String> tokens = Collections.synchronizedSet(new HashSet<>());
    /** Per token: the window's end (epoch seconds) and the requests made in it. */
    private static final Map<String, long[]> windows = new HashMap<>();

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.endsWith("/oauth2/token")) {
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            StubServer.sendJson(exchange, 200, "{\"token_type\":\"bearer\",\"access_token\":" + StubServer.json(token) + "}");
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String token = authorization == null ? "" : authorization.replaceFirst("^Bearer ", "");
        if (!tokens.contains(token)) {
            error(exchange, 401, 89, "Invalid or expired token.");
            return;
        }
        Map<String, String> query = StubServer.query(exchange);
        List<String[]> tweets = StubServer.readTable("twitter/tweets.tsv");
        if (path.endsWith("/friendships/create.json")) {
            for (String[] tweet : tweets) {
                if (tweet[2].equalsIgnoreCase(query.get("screen_name"))) {
                    StubServer.sendJson(exchange, 200, user(tweet).replaceFirst("}$", ",\"following\":true}"));
                    return;
                }
            }
            error(exchange, 404, 108, "Cannot find specified user.");
            return;
        }

        Set<String> authors = new HashSet<>();
        if (path.endsWith("/statuses/user_timeline.json")) {
            authors.add(query.get("screen_name"));
        } else if (path.endsWith("/lists/statuses.json")) {
            for (String[] list : StubServer.readTable("twitter/lists.tsv")) {
                if (list[0].equals(query.get("owner_screen_name")) && list[1].equals(query.get("slug"))) {
                    authors.addAll(Arrays.asList(list[2].split(",")));
                }
            }
        } else {
            error(exchange, 404, 34, "Sorry, that page does not exist.");
            return;
        }
        if (!allowed(exchange, token)) {
            error(exchange, 429, 88, "Rate limit exceeded");
            return;
        }
        long sinceId = Long.parseLong(query.getOrDefault("since_id", "0"));
        long maxId = Long.parseLong(query.getOrDefault("max_id", String.valueOf(Long.MAX_VALUE)));
        int count = Math.min(200, Integer.parseInt(query.getOrDefault("count", "20")));
        List<String> statuses = new ArrayList<>();
        for (int i = tweets.size() - 1; i >= 0 && statuses.size() < count; i--) {
            String[] tweet = tweets.get(i);
            long id = Long.parseLong(tweet[0]);
            if (authors.contains(tweet[2]) && id > sinceId && id <= maxId) {
                statuses.add(status(tweet));
            }
        }
        StubServer.sendJson(exchange, 200, "[" + String.join(",", statuses) + "]");
    }

    /** Counts the request in the token's window and sets the rate-limit headers; false past the limit. */
    private static synchronized boolean allowed(HttpExchange exchange, String token) {
        long now = Instant.now().getEpochSecond();
        long[] window = windows.get(token);
        if (window == null || window[0] <= now) {
            window = new long[] { now + WINDOW_SECONDS, 0 };
            windows.put(token, window);
        }
        int limit = Integer.getInteger("stubs.twitter.limit", 15);
        window[1]++;
        exchange.getResponseHeaders().set("x-rate-limit-limit", String.valueOf(limit));
        exchange.getResponseHeaders().set("x-rate-limit-remaining", String.valueOf(Math.max(0, limit - window[1])));
        exchange.getResponseHeaders().set("x-rate-limit-reset", String.valueOf(window[0]));
        return window[1] <= limit;
    }

    private static void error(HttpExchange exchange, int status, int code, String message) throws IOException {
        StubServer.sendJson(exchange, status, "{\"errors\":[{\"code\":" + code + ",\"message\":" + StubServer.json(message) + "}]}");
    }

    /** id, createdAt, screenName, name, text */
    private static String status(String[] tweet) {
        SimpleDateFormat twitterDate = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        twitterDate.setTimeZone(TimeZone.getTimeZone("UTC"));
        String createdAt = twitterDate.format(Date.from(Instant.parse(tweet[1])));
        return "{\"created_at\":" + StubServer.json(createdAt) + ",\"id\":" + tweet[0] + ",\"id_str\":\"" + tweet[0] + "\",\"text\":"
                + StubServer.json(tweet[4]) + ",\"truncated\":false,\"retweet_count\":0,\"favorite_count\":0,\"lang\":\"en\",\"user\":"
                + user(tweet) + "}";
    }

    private static String user(String[] tweet) {
        long id = Math.abs((long) tweet[2].hashCode());
        return "{\"id\":" + id + ",\"id_str\":\"" + id + "\",\"name\":" + StubServer.json(tweet[3]) + ",\"screen_name\":"
                + StubServer.json(tweet[2]) + "}";
    }

    private TwitterApi() {
    }
}
