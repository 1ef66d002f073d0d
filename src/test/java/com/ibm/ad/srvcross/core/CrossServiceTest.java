/*
 * Tests the plug-in's Activator and CrossUtils inside a real OSGi framework against a local HTTP
 * query server. The server is started once per class and reads its answers from a temporary
 * folder. Each test gets a fresh framework from Starter.startFramework with an SSOService in its
 * registry. It registers a CrossService holding a started flag and an endpoint, and then starts
 * the Activator. Teardown stops the activator if it is still the default, waits until no thread
 * named "CrossService.pooling" is alive, and only then stops the framework.
 */
package com.ibm.ad.srvcross.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ez.eclient.service.rsrv.cross.CrossService;
import com.ez.internal.utils.Pair;
import com.ez.internal.utils.Triplet;
import com.ibm.ad.oauth2.service.SSOService;
import com.ibm.ad.srvcross.core.internal.Activator;
import com.ibm.ad.srvcross.core.internal.Messages;
import com.ibm.ad.srvcross.core.itf.ICrossService;
import com.ibm.ad.srvcross.core.utils.CrossUtils;
import com.ibm.ad.srvcross.host.QueryServer;
import com.ibm.ad.srvcross.host.Starter;
import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;

/**
 * The plug-in started by an Equinox framework's context, against the stand-in query service.
 */
class CrossServiceTest {
  /**
   * Shared by all tests; only the projects file is written, so any other spName gets a 404 from
   * QueryServer.
   */
  @TempDir
  static Path data;
  static HttpServer server;
  static String endpoint;

  Framework framework;
  BundleContext context;
  Activator activator;

  @BeforeAll
  static void serve() throws Exception {
    // The file name is the stored procedure name plus ".json"; the server wraps the array as
    // {"results": [...]}, and the names, IDs and GUIDs here are what the later assertions expect.
    Files.writeString(data.resolve(CrossUtils.SP_GETPROJECTS + ".json"), "[{\"ProjectName\": \"P1\", \"ProjectID\": \"1\", \"ProjectGUID\": \"g1\"},"
        + " {\"ProjectName\": \"P2\", \"ProjectID\": \"2\", \"ProjectGUID\": \"g2\"}]");
    // Port 0 lets the system pick a free port, which is read back to build the endpoint; the
    // server's context "/" answers any path, including "/query".
    server = QueryServer.start(0, data);
    endpoint = "http://127.0.0.1:" + server.getAddress().getPort() + "/query";
  }

  @AfterAll
  static void stopServing() {
    server.stop(0);
  }

  @BeforeEach
  void startFramework() throws Exception {
    // startFramework also hands this framework's context to ServiceUtils, so lookups through it
    // see the services registered here.
    framework = Starter.startFramework();
    context = framework.getBundleContext();
    context.registerService(SSOService.class.getName(), new SSOService(), null);
  }

  @AfterEach
  void stopFramework() throws Exception {
    // A test that already stopped the activator leaves getDefault null, as the first test asserts,
    // so it is not stopped twice.
    if (Activator.getDefault() != null) {
      Activator.getDefault().stop(context);
    }
    // A polling thread still alive after 5 s fails the test here, so it cannot leak into the next
    // test's pollingThreads checks.
    await(() -> pollingThreads().isEmpty(), 5000);
    framework.stop();
    framework.waitForStop(5000);
  }

  /**
   * The returned registration lets a test unregister one configuration and register another while
   * the plug-in runs.
   */
  private ServiceRegistration<?> register(boolean started, String queryResultEndpoint) {
    return context.registerService(CrossService.class.getName(), new CrossService(started, queryResultEndpoint), null);
  }

  private ICrossService startPlugin() throws Exception {
    activator = new Activator();
    activator.start(context);
    // The service is looked up by interface, so the test sees what the Activator registered.
    return context.getService(context.getServiceReference(ICrossService.class));
  }

  private static List<Thread> pollingThreads() {
    // Only live threads are listed, matched by exact name.
    return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("CrossService.pooling")).collect(Collectors.toList());
  }

  private static String closedEndpoint() throws Exception {
    // The socket is closed when the method returns, so the URL names a port with nothing listening
    // on it.
    try (ServerSocket socket = new ServerSocket(0)) {
      return "http://127.0.0.1:" + socket.getLocalPort() + "/query";
    }
  }

  private static void await(BooleanSupplier condition, long millis) throws InterruptedException {
    long end = System.currentTimeMillis() + millis;
    // Checks every 50 ms until the deadline; the final assertion evaluates the condition once
    // more, so it still passes if the condition turns true on that last check.
    while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
      Thread.sleep(50);
    }
    assertTrue(condition.getAsBoolean());
  }

  @Test
  void startRegistersTheServiceAndStopEndsPolling() throws Exception {
    register(true, endpoint);
    assertNotNull(startPlugin());
    assertSame(activator, Activator.getDefault());
    assertFalse(pollingThreads().isEmpty());
    activator.stop(context);
    await(() -> pollingThreads().isEmpty(), 5000);
    assertNull(Activator.getDefault());
  }

  @Test
  void hasCrossAnswersFromThePolledProjects() throws Exception {
    register(true, endpoint);
    ICrossService service = startPlugin();
    await(() -> service.hasCross("P1"), 5000);
    assertFalse(service.hasCross("NOPE"));
  }

  @Test
  void aFailedRequestEndsPolling() throws Exception {
    // With nothing listening, the test expects the polling thread to end and no project to be
    // known.
    register(true, closedEndpoint());
    ICrossService service = startPlugin();
    await(() -> pollingThreads().isEmpty(), 5000);
    assertFalse(service.hasCross("P1"));
  }

  @Test
  void anUnconfiguredEndpointIsPolledAgainAfterTheShortWait() throws Exception {
    ServiceRegistration<?> unconfigured = register(true, "");
    ICrossService service = startPlugin();
    // With an empty endpoint the thread is expected to wait and retry rather than exit; after the
    // swap to the real endpoint, P1 must show up within 15 s.
    await(() -> pollingThreads().get(0).getState() == Thread.State.TIMED_WAITING, 5000);
    assertFalse(service.hasCross("P1"));
    unconfigured.unregister();
    register(true, endpoint);
    await(() -> service.hasCross("P1"), 15000);
  }

  @Test
  void getCrossPrjsKeepsTheVisibleListedProjects() throws Exception {
    ServiceRegistration<?> unconfigured = register(true, "");
    startPlugin();
    assertTrue(CrossUtils.getCrossPrjs(null).isEmpty());
    unconfigured.unregister();
    register(true, endpoint);
    // Only names both listed and polled are kept: P2 stays and NOPE is dropped, while a null
    // filter returns both projects.
    List<Triplet<String, String, String>> visible = CrossUtils.getCrossPrjs(Set.of("P2", "NOPE"));
    assertEquals(1, visible.size());
    Triplet<String, String, String> p2 = visible.get(0);
    // Each triplet holds the name, then the GUID, then the ID.
    assertEquals(List.of("P2", "g2", "2"), List.of(p2.getFirst(), p2.getSecond(), p2.getThird()));
    assertEquals(2, CrossUtils.getCrossPrjs(null).size());
  }

  @Test
  void runRequestReadsTheResultsOrReportsTheFailure() throws Exception {
    register(true, endpoint);
    startPlugin();
    assertEquals(2, CrossUtils.runRequest(endpoint + "?spName=" + CrossUtils.SP_GETPROJECTS).size());
    // No file exists for SP_GETRESTYPES, so the server answers 404, and runRequest gives null.
    assertNull(CrossUtils.runRequest(endpoint + "?spName=" + CrossUtils.SP_GETRESTYPES));
    String error = Messages.getString(CrossUtils.class, "request.cross.response.error", new String[] {"404"});
    assertTrue(error.contains("404") && !error.contains("{0}"), error);
    // A connection with nothing listening throws an exception carrying the "notstarted" text from
    // the bundle named after CrossUtils.
    Exception notStarted = assertThrows(Exception.class, () -> CrossUtils.runRequest(closedEndpoint() + "?spName=x"));
    assertEquals(ResourceBundle.getBundle(CrossUtils.class.getName()).getString("request.cross.server.notstarted"), notStarted.getMessage());
  }

  @Test
  void getQueryResultEndpointFollowsTheCrossService() throws Exception {
    startPlugin();
    // With no CrossService registered the call throws; a stopped one gives null; a started one
    // gives its endpoint.
    assertThrows(RuntimeException.class, CrossUtils::getQueryResultEndpoint);
    ServiceRegistration<?> stopped = register(false, endpoint);
    assertNull(CrossUtils.getQueryResultEndpoint());
    stopped.unregister();
    register(true, endpoint);
    assertEquals(endpoint, CrossUtils.getQueryResultEndpoint());
  }

  @Test
  void prepareURLJoinsThePairs() {
    // The pairs follow a "?" as key=value joined by "&", in argument order.
    assertEquals("e?a=1&b=2&c=3", CrossUtils.prepareURL("e", new Pair<>("a", "1"), new Pair<>("b", "2"), new Pair<>("c", "3")));
  }
}
