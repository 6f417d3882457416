/*
 * Runs Lab2Test.main against a GraphServer started in this process and checks its printed lines
 * and the graph it leaves behind. setUp swaps System.out and System.err for buffers and resets the
 * VERBOSE and DEBUG static fields before every test; tearDown puts the original streams back. The
 * exit-status test runs Lab2Test in a child JVM, where its exit code can be read.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import edu.welvivo.lab2.Lab2Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs Lab2Test against the stand-in graph server in stubs/, started in this process on a free
 * loopback port. In the default package, as the stand-in is.
 */
public final class Lab2TestTest {
  private final PrintStream stdout = System.out;
  private final PrintStream stderr = System.err;
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private final ByteArrayOutputStream err = new ByteArrayOutputStream();

  @Before
  public void setUp() throws ReflectiveOperationException {
    System.setOut(new PrintStream(out, true));
    System.setErr(new PrintStream(err, true));
    // The flags live in static fields, set once per process by main; each test starts unflagged.
    for(String flag : new String[] {"VERBOSE", "DEBUG"}) {
      Field field = Lab2Test.class.getDeclaredField(flag);
      field.setAccessible(true);
      // VERBOSE starts true and DEBUG false, which is why a run without -q prints a "Verbose mode"
      // line.
      field.setBoolean(null, flag.equals("VERBOSE"));
    }
  }

  @After
  public void tearDown() {
    System.setOut(stdout);
    System.setErr(stderr);
  }

  /** Starts a stand-in server with an empty graph and returns its URL. */
  private String startServer() throws IOException {
    GraphServer.main("0");
    String line = out.toString().trim();
    out.reset();
    return line.substring(line.indexOf("http://"));
  }

  private static int post(String url, String body) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setDoOutput(true);
    connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
    // The server answers 200 for a new edge, 204 for an existing one, and 400 when a node is
    // absent.
    return connection.getResponseCode();
  }

  private String[] outLines() {
    return out.toString().split(System.lineSeparator());
  }

  @Test
  public void noHostPrintsUsageAndSendsNothing() {
    Lab2Test.main();
    Lab2Test.main("-q");
    String usage = "usage: lab2test.sh http://<host>:<port>" + System.lineSeparator();
    // Each call prints usage once, so two copies are expected; "-q" alone still gives no host.
    assertEquals(usage + usage, err.toString());
    assertEquals("", out.toString());
  }

  @Test
  public void ringOnFreshServerSucceeds() throws IOException {
    String url = startServer();
    Lab2Test.main(url);
    assertArrayEquals(new String[] {url, "Verbose mode", "Success"}, outLines());
    // The ring is closed: its last edge is already there.
    assertEquals(204, post(url + "/api/v1/add_edge", "{\"node_a_id\": 112, \"node_b_id\": 0}"));
  }

  @Test
  public void secondRingOnSameServerFails() throws IOException {
    String url = startServer();
    Lab2Test.main("-q", url);
    Lab2Test.main("-q", url);
    // The second run re-adds nodes that already exist, so the server's 204 answers turn it into a
    // failure.
    assertArrayEquals(new String[] {url, "Success", url, "Failure"}, outLines());
  }

  @Test
  public void debugFlagThrowsAtFirstFailedCheck() throws IOException {
    String url = startServer();
    Lab2Test.main("-q", url);
    RuntimeException e = assertThrows(RuntimeException.class, () -> Lab2Test.main("-qd", url));
    // "-qd" sets both quiet and debug, so the first 204, for node 0, throws instead of printing
    // Failure.
    assertEquals("add failed. node id: 0 code: 204", e.getMessage());
  }

  @Test
  public void unreachableOrMalformedUrlExits101() throws IOException, InterruptedException {
    String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    // Port 1 refuses the connection, and the second URL lacks a scheme; both must give status 101.
    for(String url : new String[] {"http://127.0.0.1:1", "127.0.0.1:1"}) {
      Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
          Lab2Test.class.getName(), url).redirectErrorStream(true).start();
      String output = new String(process.getInputStream().readAllBytes());
      assertEquals(output, 101, process.waitFor());
      assertTrue(output, output.contains("Could not establish connection due to:"));
    }
  }
}
