/*
 * A command-line client that tests an HTTP JSON graph service. It reads flags and a base URL,
 * builds a ring of 113 nodes with add_node and add_edge, and prints Success or Failure. Each
 * request helper serializes a small JSON object with JSONStringer and posts it through sendRequest
 * to a path under /api/v1. It then checks the status it expects: 200 for a fresh change, 204 for a
 * repeat, or 400 for a rejected request. All helpers read the static host and the DEBUG, VERBOSE
 * and TEST_ECHOING flags, and any I/O or URL error ends the process with exit code 101.
 */
package edu.welvivo.lab2;

import com.google.common.base.Optional;
import com.google.common.io.ByteStreams;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public final class Lab2Test {
  /**
   * Used by sendRequest both to encode the request body and to decode the response bytes.
   */
  private static final Charset utf8 = Charset.forName("utf-8");

  static final int threads = 10;
  /**
   * Set by a flag containing d; when true, DEBUG_BACKTRACE throws, so a failed check ends the run
   * with a stack trace instead of counting as a failure.
   */
  private static boolean DEBUG = false;
  /**
   * No argument sets this; when true, add_node and add_edge also require the response to echo back
   * the ids that were sent.
   */
  private static boolean TEST_ECHOING = false;
  /**
   * Cleared by a flag containing q; it controls the printing of JSON parse errors and the startup
   * "Verbose mode" line.
   */
  private static boolean VERBOSE = true;
  private static String host;

  public static void main(String... args) {
    if(args.length < 1) {
      System.err.println("usage: lab2test.sh http://<host>:<port>");
      return;
    }

    int i;
    // Leading arguments that start with "-" are flags and may combine letters, so "-qd" sets quiet
    // and debug together; the loop stops at the first non-flag and leaves i pointing at the host.
    for(i = 0; i < args.length; ++i) {
      if(!args[i].startsWith("-")) {
        break;
      }
      if(args[i].contains("q")) {
        VERBOSE = false;
      }
      if(args[i].contains("d")) {
        DEBUG = true;
      }
    }

    // If every argument was a flag, i equals args.length and no host is left.
    if(i >= args.length) {
      System.err.println("usage: lab2test.sh http://<host>:<port>");
      return;
    }

    // Only the first non-flag argument is used; any later ones are ignored.
    host = args[i];
    System.out.println(host);

    if(VERBOSE) {
      System.out.println("Verbose mode");
    }
    if(DEBUG) {
      System.out.println("Debug mode");
    }

    // The &= keeps sending every request after a failure, so all nodes and edges are still posted;
    // valid stays true only if every call returned true.
    boolean valid = true;

    try {
      // Nodes 0..112 are added, then edges l to l+1 for l from 0 to 111 (112 edges), and the
      // closing edge 112 to 0 makes a cycle of 113 edges.
      final int n = 113;
      for(long l = 0; l < n; ++l) {
        valid &= add_node(host, l);
      }

      for(long l = 0; l < n - 1; ++l) {
        valid &= add_edge(host, l, l + 1);
      }

      valid &= add_edge(host, n - 1, 0);
    } catch(InterruptedException e) {
      valid = false;
    }

    if(valid) {
      System.out.println("Success");
    } else {
      System.out.println("Failure");
    }

  }

  /**
   * Holds the status and the decoded body; sendRequest sets body only for 200 or 204 and leaves it
   * null otherwise, so callers here check code before reading body.
   */
  private static class HttpResponse {
    public int code;
    public Optional<String> body;
  }

  /**
   * Adds each id in turn and returns true only if every add succeeded; an empty list returns true.
   */
  private static boolean add_nodes(String url, long... node_ids) throws InterruptedException {
    boolean added = true;
    for(long node_id : node_ids) {
      added &= add_node(url, node_id);
    }
    return added;
  }

  /**
   * Expects 200 with a non-empty body for a new node; with TEST_ECHOING the body's node_id must be
   * a number equal to the id sent, e.g. sending 5 needs {"node_id":5}.
   */
  private static boolean add_node(String url, long node_id) throws InterruptedException {
    String messageBody =
        new JSONStringer().object().key("node_id").value(node_id).endObject().toString();
    HttpResponse response = sendRequest(buildURL(url + "/api/v1/add_node"), messageBody);
    if(response.code != 200) {
      DEBUG_BACKTRACE("add failed. node id: " + node_id + " code: " + response.code);
      return false;
    }
    if(!response.body.isPresent()) {
      DEBUG_BACKTRACE();
      return false;
    }
    if(TEST_ECHOING) {
      // This parse sits outside the try, so a body that is not a JSON object makes JSONException
      // propagate to the caller.
      JSONObject object = new JSONObject(response.body.get());
      try {
        // get throws JSONException when the key is missing, which the catch below turns into
        // false.
        Object idObject = object.get("node_id");
        if(!(idObject instanceof Number)) {
          DEBUG_BACKTRACE();
          return false;
        }
        Number num = (Number) idObject;
        if(num.longValue() != node_id) {
          return false;
        }
      } catch(JSONException e) {
        if(VERBOSE) {
          System.err.println("Invalid response in add node nvalid due to:");
          System.err.println(e.getMessage());
        }
        return false;
      }
    }
    return true;
  }

  /**
   * Adding an id that already exists must yield 204 with an empty body; any other code, or any
   * body at all, fails.
   */
  private static boolean readd_node(String url, long node_id) throws InterruptedException {
    String messageBody =
        new JSONStringer().object().key("node_id").value(node_id).endObject().toString();
    HttpResponse response = sendRequest(buildURL(url + "/api/v1/add_node"), messageBody);
    if(response.code != 204) {
      DEBUG_BACKTRACE(response.code + "");
      return false;
    }
    if(response.body.isPresent()) {
      DEBUG_BACKTRACE();
      return false;
    }
    return true;
  }

  /**
   * Expects 200; the body is not inspected.
   */
  private static boolean remove_node(String url, long node_id) throws InterruptedException {
    String messageBody =
        new JSONStringer().object().key("node_id").value(node_id).endObject().toString();
    HttpResponse response = sendRequest(buildURL(url + "/api/v1/remove_node"), messageBody);
    if(response.code != 200) {
      DEBUG_BACKTRACE();
      return false;
    }
    return true;
  }

  /**
   * Does nothing unless DEBUG is set; then it throws an unchecked exception that escapes main's
   * InterruptedException handler and prints the failing call stack.
   */
  private static void DEBUG_BACKTRACE() {
    if(DEBUG) {
      throw new RuntimeException();
    }
  }

  /**
   * Same as above, with a message carrying context such as the status code.
   */
  private static void DEBUG_BACKTRACE(String message) {
    if(DEBUG) {
      throw new RuntimeException(message);
    }
  }

  /**
   * Removing an id that is not present must be rejected with 400.
   */
  private static boolean reremove_node(String url, long node_id) throws InterruptedException {
    String messageBody =
        new JSONStringer().object().key("node_id").value(node_id).endObject().toString();
    HttpResponse response = sendRequest(buildURL(url + "/api/v1/remove_node"), messageBody);
    if(response.code != 400) {
      DEBUG_BACKTRACE();
      return false;
    }
    return true;
  }

  /**
   * Expects 200 with a body; with TEST_ECHOING, node_a_id and node_b_id must each be echoed as
   * numbers matching the sent values in the same positions.
   */
  private static boolean add_edge(String url, long node_a_id, long node_b_id)
      throws InterruptedException {
    String messageBody =
        new JSONStringer().object().key("node_a_id").value(node_a_id).key("node_b_id")
            .value(node_b_id).endObject().toString();
    HttpResponse response = sendRequest(buildURL(url + "/api/v1/add_edge"), messageBody);
    if(response.code != 200) {
      DEBUG_BACKTRACE(response.code + "");
      return false;
    }
    if(!response.body.isPresent()) {
      DEBUG_BACKTRACE();
      return false;
    }
    if(TEST_ECHOING) {
      JSONObject object = new JSONObject(response.body.get());
      try {
        Object idObject_a = object.get("node_a_id");
        Object idObject_b = object.get("node_b_id");
        if(!(idObject_a instanceof Number)) {
          DEBUG_BACKTRACE();
          return false;
        }
        if(!(idObject_b instanceof Number)) {
          DEBUG_BACKTRACE();
          return false;
        }
        Number num_a = (Number) idObject_a;
        Number num_b = (Number) idObject_b;
        if(num_a.longValue() != node_a_id || num_b.longValue() != node_b_id) {
          return false;
        }
      } catch(JSONException e) {
        if(VERBOSE) {
          System.err.println("I response in add edge nvalid due to:");
          System.err.println(e.getMessage());
        }
        return false;
      }
    }
    return true;
  }

  /**
   * Repeating an existing edge must yield 204 with an empty body.
   */
  private static boolean readd_edge(String url, long node_a_id, long node_b_id)
      throws InterruptedException {
    String messageBody =
        new JSONStringer().object().key("node_a_id").value(node_a_id).key("node_b_id")
            .value(node_b_id).endObject().toString();
    HttpResponse response = sendRequest(buildURL(url + "/api/v1/add_edge"), messageBody);
    if(response.code != 204) {
      DEBUG_BACKTRACE();
      return false;
    }
    if(response.body.isPresent()) {
      DEBUG_BACKTRACE();
      return false;
    }
    return true;
  }

  /**
   * Accepts either 200 or 204, so it passes whether or not the edge already existed.
   */
  private static boolean try_add_edge(String url, long node_a_id, long node_b_id)
      throws InterruptedException {
    String messageBody =
        new JSONStringer().object().key("node_a_id").value(node_a_id).key("node_b_id")
            .value(node_b_id).endObject().toString();
    HttpResponse response = sendRequest(buildURL(url + "/api/v1/add_edge"), messageBody);
    if(response.code != 204 && response.code != 200) {
      DEBUG_BACKTRACE();
      return false;
    }
    return true;
  }

  /**
   * The service must reject this edge with 400.
   */
  private static boolean badadd_edge(String url, long node_a_id, long node_b_id)
      throws InterruptedException {
    String messageBody =
        new JSONStringer().object().key("node_a_id").value(node_a_id).key("node_b_id")
            .value(node_b_id).endObject().toString();
    HttpResponse response = sendRequest(buildURL(url + "/api/v1/add_edge"), messageBody);
    if(response.code != 400) {
      DEBUG_BACKTRACE();
      return false;
    }
    return true;
  }

  /**
   * Expects 200; the body is not inspected.
   */
  private static boolean remove_edge(String url, long node_a_id, long node_b_id)
      throws InterruptedException {
    String messageBody =
        new JSONStringer().object().key("node_a_id").value(node_a_id).key("node_b_id")
            .value(node_b_id).endObject().toString();
    HttpResponse response = sendRequest(buildURL(url + "/api/v1/remove_edge"), messageBody);
    if(response.code != 200) {
      DEBUG_BACKTRACE();
      return false;
    }
    return true;
  }

  /**
   * Removing an edge that is not present must be rejected with 400.
   */
  private static boolean reremove_edge(String url, long node_a_id, long node_b_id)
      throws InterruptedException {
    String messageBody =
        new JSONStringer().object().key("node_a_id").value(node_a_id).key("node_b_id")
            .value(node_b_id).endObject().toString();
    HttpResponse response = sendRequest(buildURL(url + "/api/v1/remove_edge"), messageBody);
    if(response.code != 400) {
      DEBUG_BACKTRACE();
      return false;
    }
    return true;
  }

  /**
   * Returns absent on a non-200 status, an empty body, a node_id mismatch or a JSON error;
   * duplicates in the neighbors array collapse into one set entry and order is lost.
   */
  private static Optional<HashSet<Long>> get_neighbors(String url, long node_id)
      throws InterruptedException {
    String messageBody =
        new JSONStringer().object().key("node_id").value(node_id).endObject().toString();
    HttpResponse response = sendRequest(buildURL(url + "/api/v1/get_neighbors"), messageBody);
    if(response.code != 200) {
      DEBUG_BACKTRACE();
      return Optional.absent();
    }
    if(!response.body.isPresent()) {
      DEBUG_BACKTRACE();
      return Optional.absent();
    }
    JSONObject object = new JSONObject(response.body.get());
    try {
      Object idObject = object.get("node_id");
      // getJSONArray throws JSONException when neighbors is missing or is not an array.
      JSONArray neighborsArray = object.getJSONArray("neighbors");
      if(!(idObject instanceof Number)) {
        DEBUG_BACKTRACE();
        return Optional.absent();
      }
      Number num = (Number) idObject;
      if(num.longValue() != node_id) {
        DEBUG_BACKTRACE("node: " + node_id + ", " + object);
        return Optional.absent();
      }
      HashSet<Long> adjacent = new HashSet<>();
      int len = neighborsArray.length();
      for(int i = 0; i < len; ++i) {
        // getLong throws JSONException for an element that cannot be read as a long.
        adjacent.add(neighborsArray.getLong(i));
      }
      return Optional.of(adjacent);
    } catch(JSONException e) {
      if(VERBOSE) {
        System.err.println("I response in add edge nvalid due to:");
        System.err.println(e.getMessage());
      }
      return Optional.absent();
    }
  }

  /**
   * Asking for the neighbors of this node must be rejected with 400.
   */
  private static boolean get_badneighbors(String url, long node_id) throws InterruptedException {
    String messageBody =
        new JSONStringer().object().key("node_id").value(node_id).endObject().toString();
    HttpResponse response = sendRequest(buildURL(url + "/api/v1/get_neighbors"), messageBody);
    if(response.code != 400) {
      DEBUG_BACKTRACE();
      return false;
    }
    return true;
  }

  /**
   * Returns the distance field as a long; it is absent on a non-200 status, an empty body or a
   * missing distance.
   */
  private static Optional<Long> get_shortest_path(String url, long node_a_id, long node_b_id)
      throws InterruptedException {
    String messageBody =
        new JSONStringer().object().key("node_a_id").value(node_a_id).key("node_b_id")
            .value(node_b_id).endObject().toString();
    HttpResponse response = sendRequest(buildURL(url + "/api/v1/shortest_path"), messageBody);
    if(response.code != 200) {
      DEBUG_BACKTRACE("code: " + response.code + ", node_a: " + node_a_id + ", node_b: "
          + node_b_id);
      return Optional.absent();
    }
    if(!response.body.isPresent()) {
      DEBUG_BACKTRACE();
      return Optional.absent();
    }
    JSONObject object = new JSONObject(response.body.get());
    try {
      // get throws JSONException when distance is missing.
      Number num = (Number) object.get("distance");
      return Optional.of(num.longValue());
    } catch(JSONException e) {
      if(VERBOSE) {
        System.err.println("I response in shortest_path nvalid due to:");
        System.err.println(e.getMessage());
      }
      return Optional.absent();
    }
  }

  /**
   * Posts the body as UTF-8 JSON and returns the status and decoded body. Thread.interrupted()
   * also clears the flag it checks.
   */
  private static HttpResponse sendRequest(URL url, String messageBody)
      throws InterruptedException {
    if(Thread.interrupted()) {
      throw new InterruptedException();
    }

    byte[] contents = messageBody.getBytes(utf8);
    try {
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      // setDoOutput must be set before getOutputStream so the connection accepts a request body.
      connection.setDoOutput(true);
      connection.setRequestMethod("POST");
      connection.setRequestProperty("charset", "utf-8");
      connection.setRequestProperty("Content-Type", "application/json");
      // The body is fully written and closed before getResponseCode, which waits for the server's
      // reply.
      DataOutputStream output = new DataOutputStream(connection.getOutputStream());
      output.write(contents);
      output.flush();
      output.close();
      HttpResponse response = new HttpResponse();
      response.code = connection.getResponseCode();
      // For error statuses getInputStream throws IOException, which would reach the exit path
      // below; returning here lets callers check for 400 themselves.
      if(response.code != 200 && response.code != 204) {
        return response;
      }
      InputStream in = connection.getInputStream();

      byte[] bytes = ByteStreams.toByteArray(in);
      in.close();
      // An empty reply, as expected with 204, becomes absent rather than an empty string.
      if(bytes == null || bytes.length <= 0) {
        response.body = Optional.absent();
      } else {
        response.body = Optional.of(new String(bytes, utf8));
      }
      return response;
    } catch(IOException e) {
      System.out.println("Could not establish connection due to:");
      System.out.println(e.getMessage());
      if(DEBUG) {
        e.printStackTrace();
      }
      System.exit(101);
      // System.exit does not return; the throw lets the method end without a return value, as Java
      // requires.
      throw new RuntimeException("unreachable");
    }
  }

  /**
   * Turns a full address string into a URL; a malformed address ends the process with code 101.
   */
  private static URL buildURL(String url) {
    try {
      return new URL(url);
    } catch(MalformedURLException e) {
      System.out.println("Could not establish connection due to:");
      System.out.println(e.getMessage());
      if(DEBUG) {
        e.printStackTrace();
      }
      System.exit(101);
      // Never runs after System.exit; it lets the method end without a return value.
      throw new RuntimeException("unreachable");
    }
  }

}
