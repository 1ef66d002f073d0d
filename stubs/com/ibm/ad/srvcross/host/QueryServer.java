package com.ibm.ad.srvcross.host;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the cross-application query service: GET any path with ?spName=NAME answers
 * {"results": R}, R being the JSON array in DATA_FOLDER/NAME.json, or 404 when there is no such file.
 * Usage: QueryServer PORT DATA_FOLDER
 */
public class QueryServer {

  public static HttpServer start(int port, Path dataFolder) throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", exchange -> {
      String spName = null;
      for (String param : String.valueOf(exchange.getRequestURI().getQuery()).split("&")) {
        if (param.startsWith("spName=")) {
          spName = param.substring("spName=".length());
        }
      }
      Path file = dataFolder.resolve(spName + ".json");
      if (Files.isRegularFile(file)) {
        byte[] body = ("{\"results\": " + Files.readString(file) + "}").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
          out.write(body);
        }
      } else {
        exchange.sendResponseHeaders(404, -1);
      }
      exchange.close();
    });
    server.start();
    return server;
  }

  public static void main(String[] args) throws Exception {
    HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
    System.out.println("query service on http://127.0.0.1:" + server.getAddress().getPort() + "/query");
  }
}
