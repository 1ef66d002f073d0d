package com.ibm.ad.oauth2.service;

import com.ibm.ad.oauth2.model.HttpResponseConsumer;

import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the client's sign-in service, which is not rebuilt: sends a plain GET, without
 * sign-in. When nothing answers, the consumer keeps its code -1.
 */
public class SSOService {
  private static final Logger L = LoggerFactory.getLogger(SSOService.class);

  public void request(URL url, HttpResponseConsumer consumer) {
    try {
      HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(url.toURI()).build(),
          HttpResponse.BodyHandlers.ofString());
      consumer.consume(response.statusCode(), response.body());
    } catch (Exception e) {
      L.debug("no response from {}: {}", url, e.toString());
    }
  }
}
