package com.ibm.ad.oauth2.model;

/**
 * Stand-in for the client's holder of an HTTP response: code -1 until a response has arrived.
 */
public class HttpResponseConsumer {
  private int httpCode = -1;
  private String content;

  public void consume(int httpCode, String content) {
    this.httpCode = httpCode;
    this.content = content;
  }

  public int getHttpCode() {
    return httpCode;
  }

  public String getContent() {
    return content;
  }
}
