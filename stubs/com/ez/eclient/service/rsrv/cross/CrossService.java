package com.ez.eclient.service.rsrv.cross;

/**
 * Stand-in for the client's configuration of the cross-application query service.
 */
public class CrossService {
  private final boolean started;
  private final String queryResultEndpoint;

  public CrossService(boolean started, String queryResultEndpoint) {
    this.started = started;
    this.queryResultEndpoint = queryResultEndpoint;
  }

  public boolean isStarted() {
    return started;
  }

  public String getQueryResultEndpoint() {
    return queryResultEndpoint;
  }
}
