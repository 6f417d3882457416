// Stand-in for the graph server that lab2test checks; not part of lab2test itself. It keeps an
// undirected graph in memory and serves, on 127.0.0.1 and the port given as its one argument (0
// picks a free one), only the two endpoints that a run reaches. Start it from the project root:
//   java -cp target/lab2test.jar stubs/GraphServer.java 8080

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.ToIntFunction;

import org.json.JSONException;
import org.json.JSONObject;

public final class GraphServer {
  public static void main(String... args) throws IOException {
    // Without TCP_NODELAY each answer with a body waits some 40 ms for the client's delayed ACK.
    System.setProperty("sun.net.httpserver.nodelay", "true");
    Map<Long, Set<Long>> neighbors = new HashMap<>();
    HttpServer server =
        HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    // 200 for a new node, 204 for one already there.
    server.createContext("/api/v1/add_node", exchange -> answer(exchange, request ->
        neighbors.putIfAbsent(request.getLong("node_id"), new HashSet<>()) == null ? 200 : 204));
    // 400 unless both nodes are there, 204 for an edge already there in either direction, else 200.
    server.createContext("/api/v1/add_edge", exchange -> answer(exchange, request -> {
      long a = request.getLong("node_a_id");
      long b = request.getLong("node_b_id");
      if(!neighbors.containsKey(a) || !neighbors.containsKey(b)) {
        return 400;
      }
      if(!neighbors.get(a).add(b)) {
        return 204;
      }
      neighbors.get(b).add(a);
      return 200;
    }));
    server.start();
    System.out.println("Graph server listening on http://127.0.0.1:" + server.getAddress().getPort());
  }

  /**
   * Answers with the code that `handler` gives for the JSON request, or 400 when the body is not
   * such JSON. A 200 echoes the request; any other code has an empty body.
   */
  private static void answer(HttpExchange exchange, ToIntFunction<JSONObject> handler)
      throws IOException {
    JSONObject request = null;
    int code;
    try(InputStream in = exchange.getRequestBody()) {
      request = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
      code = handler.applyAsInt(request);
    } catch(JSONException e) {
      code = 400;
    }
    byte[] body = code == 200 ? request.toString().getBytes(StandardCharsets.UTF_8) : null;
    exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
    if(body != null) {
      exchange.getResponseBody().write(body);
    }
    exchange.close();
  }
}
