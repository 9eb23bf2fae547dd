/*
 * Stand-in for the game's online server: a plain local program, not the real service. It keeps
 * players and scores in memory and answers the game's HTTP posts:
 *   i=name|password|      the invite: registers the name; answers "true|msg|" or "false|msg|"
 *   q=CODE|nick|gid|key|platform|device|[score|]
 *     101 login, 102 logout, 1001 a new 7x7 map, 1003 keeps the best score, 1004 the ranking.
 * Replies are "CODE|STATUS|fields...|", 200 for success, else field 2 is the reason.
 * Run: java stubs/GameServer.java <port>
 */

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class GameServer {
    static final Map<String, String> passwords = new HashMap<>();
    static final Map<String, Integer> bestScores = new HashMap<>();
    static final Random random = new Random();

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            byte[] reply = answer(body.toString(StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        System.out.println("GameServer listening on port " + args[0]);
    }

    static synchronized String answer(String body) {
        String[] fields = body.substring(2).split("\\|", -1);
        if (body.startsWith("i=")) {
            String name = fields[0].trim();
            if (name.isEmpty() || fields.length < 2 || fields[1].isEmpty()) {
                return "false|Please enter a name and a password.|";
            }
            if (passwords.containsKey(name)) {
                return "false|The name " + name + " is already taken.|";
            }
            passwords.put(name, fields[1]);
            return "true|Welcome " + name + "! You can now log in.|";
        }
        if (!body.startsWith("q=") || fields.length < 6) {
            return "0|400|Bad request|";
        }
        String code = fields[0], name = fields[1];
        if (!fields[3].equals(passwords.get(name))) {
            return code + "|401|Unknown name or wrong password.|";
        }
        switch (code) {
            case "101":
            case "102":
                return code + "|200|";
            case "1001":
                return code + "|200|" + map() + "|";
            case "1003":
                int score = Integer.parseInt(fields[6]);
                bestScores.merge(name, score, Math::max);
                return code + "|200|";
            case "1004":
                List<Map.Entry<String, Integer>> table = new ArrayList<>(bestScores.entrySet());
                table.sort((x, y) -> y.getValue() - x.getValue());
                int own = bestScores.getOrDefault(name, 0), rank = 1;
                for (Map.Entry<String, Integer> entry : table) {
                    if (entry.getValue() > own) {
                        rank++;
                    }
                }
                StringBuilder reply = new StringBuilder(code + "|200|" + own + "|" + rank + "|");
                for (int i = 0; i < 5 && i < table.size(); i++) {
                    reply.append(table.get(i).getKey()).append('|').append(table.get(i).getValue()).append('|');
                }
                return reply.toString();
            default:
                return code + "|404|Unknown request.|";
        }
    }

    /**
     * A clearable 7x7 map: a random walk from the hero (7) that never re-enters his start; each
     * cell holds the number of times the walk enters it (spirits 1-4), the villager (8) stands
     * next to the walk's end, and every other cell is a wall (9).
     */
    static String map() {
        while (true) {
            int[][] visits = new int[7][7];
            int startRow = random.nextInt(7), startCol = random.nextInt(7), row = startRow, col = startCol;
            int[][] steps = {{0, 1}, {0, -1}, {1, 0}, {-1, 0}};
            for (int i = 0; i < 14; i++) {
                int[] step = steps[random.nextInt(4)];
                int r = row + step[0], c = col + step[1];
                if (r >= 0 && r < 7 && c >= 0 && c < 7 && (r != startRow || c != startCol) && visits[r][c] < 4) {
                    visits[r][c]++;
                    row = r;
                    col = c;
                }
            }
            for (int[] step : steps) {
                int r = row + step[0], c = col + step[1];
                if (r >= 0 && r < 7 && c >= 0 && c < 7 && visits[r][c] == 0 && (r != startRow || c != startCol)
                        && (row != startRow || col != startCol)) {
                    StringBuilder map = new StringBuilder();
                    for (int y = 0; y < 7; y++) {
                        for (int x = 0; x < 7; x++) {
                            map.append(y == startRow && x == startCol ? '7' : y == r && x == c ? '8'
                                    : visits[y][x] > 0 ? (char) ('0' + visits[y][x]) : '9');
                        }
                    }
                    return map.toString();
                }
            }
        }
    }
}
