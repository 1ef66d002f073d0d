package com.ibm.ad.srvcross.core.itf.impl;

import com.ez.eclient.service.rsrv.cross.CrossService;
import com.ez.internal.utils.LogUtil;
import com.ez.internal.utils.Pair;
import com.ez.internal.utils.ServiceUtils;
import com.ibm.ad.srvcross.core.internal.Activator;
import com.ibm.ad.srvcross.core.itf.ICrossService;
import com.ibm.ad.srvcross.core.utils.CrossUtils;

import java.util.HashSet;
import java.util.Set;

import javax.json.JsonArray;
import javax.json.JsonObject;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the cross service
 * 
 */
public class CrossServiceImpl implements ICrossService {
  public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n5737-B16\n© Copyright IBM Corp. 2003, 2019.\nUS Government Users Restricted Rights - Use, " //
      + "duplication or disclosure\nrestricted by GSA ADP Schedule Contract with IBM Corp.\n\n"; //$NON-NLS-1$

  // logger for this class
  private static final Logger L = LoggerFactory.getLogger(CrossServiceImpl.class);

  /**
   * Replaced as a whole by the polling thread on every pass. It is null while the endpoint is not
   * configured, so every reader must read it once and check that copy for null.
   */
  private volatile Set<String> prjNames = new HashSet<>();

  // cross pooling thread
  private CrossPooling thread = null;

  /**
   * Tell thread to stop
   */
  public void shouldStop() {
    // thread is always set by the constructor, so this is non-null once the object exists.
    thread.shouldStop();
  }

  public CrossServiceImpl() {
    thread = new CrossPooling();
    thread.start();
  }

  @Override
  public boolean hasCross(String prjName) {
    // Gives false when the set is null (not configured), when it is still empty (not loaded yet),
    // or when the name is absent.
    Set<String> names = prjNames;
    if (names != null && names.contains(prjName)) {
      return true;
    }
    return false;
  }

  /**
   * Worker thread that does service pooling
   * 
   */
  private class CrossPooling extends Thread {
    // sleep time while not initialized
    private final int INIT_SLEEPTIME = 1 * 1000;

    // sleep time while initialized
    private final int SLEEPTIME = 2 * 60 * 1000;

    // sleep time when the cross service is not configured
    private final int EXCEPTION_SLEEPTIME = 10 * 1000;

    /**
     * Starts at 1 s so the first names arrive quickly. updatePrjNames switches it between 1 s and
     * 10 s.
     */
    private int sleep = INIT_SLEEPTIME;
    private boolean shouldStop = false;

    public CrossPooling() {
      setName("CrossService.pooling"); //$NON-NLS-1$
    }

    public void shouldStop() {
      shouldStop = true;
      // interrupt wakes the thread from sleep, so stopping does not wait up to two minutes.
      interrupt();
    }

    @Override
    public void run() {
      // An interrupt only ends the sleep. The loop exits when it next checks shouldStop.
      while (!shouldStop) {
        prjNames = updatePrjNames();
        try {
          // A null (not configured) or empty set waits for sleep (10 s or 1 s). A filled set waits
          // SLEEPTIME, which is 2 min.
          if (prjNames == null || prjNames.isEmpty()) {
            sleep(sleep);
          } else {
            sleep(SLEEPTIME);
          }
        } catch (InterruptedException e) {
        }
      }
      L.debug("CrossPooling stopped");
    }

    /**
     * Loads cross application projects
     * 
     * @return Set<String> - project names
     */
    private Set<String> updatePrjNames() {
      // If the service is missing or not started, the set comes back empty, so polling retries at
      // the short interval.
      CrossService srv = (CrossService) ServiceUtils.getService(CrossService.class.getName());
      L.trace("analysis filter: cross service={}", srv);

      Set<String> names = new HashSet<>();
      if (srv != null && srv.isStarted()) {
        String endpoint = srv.getQueryResultEndpoint();
        if (endpoint == null || endpoint.isEmpty()) {
          L.warn("cross service not configured!");
          sleep = EXCEPTION_SLEEPTIME;
          // null, not an empty set, marks the case where the endpoint is not configured.
          return null;
        }

        // obtain the list of projects
        Pair<String, String> params = new Pair<String, String>("spName", CrossUtils.SP_GETPROJECTS); //$NON-NLS-1$
        String request = CrossUtils.prepareURL(endpoint, params);
        try {
          JsonArray prjData = CrossUtils.runRequest(request);
          if (prjData != null) {
            for (int i = 0; i < prjData.size(); i++) {
              JsonObject prjInfo = prjData.getJsonObject(i);
              String name = prjInfo.getString("ProjectName"); //$NON-NLS-1$
              names.add(name);
            }
            // An empty results array also lands here, which resets the interval to 1 s.
            sleep = INIT_SLEEPTIME;
            return names;
          }
        } catch (Exception e) {
          LogUtil.displayErrorMessage(new Status(IStatus.WARNING, Activator.PLUGIN_ID, e.getMessage(), null), false);
          L.debug("cross pooling will be stoped! Application's restart is required after starting Cross Applications Service");
          // A failed request ends polling for good. The empty set is still stored, the next sleep
          // is cut short at once, and hasCross answers false from then on.
          shouldStop();
        }
      }

      return names;
    }
  }

}
