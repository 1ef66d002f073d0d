package com.ibm.ad.srvcross.core.utils;

import com.ez.eclient.service.rsrv.cross.CrossService;
import com.ez.internal.utils.LogUtil;
import com.ez.internal.utils.Pair;
import com.ez.internal.utils.ServiceUtils;
import com.ez.internal.utils.Triplet;
import com.ibm.ad.oauth2.model.HttpResponseConsumer;
import com.ibm.ad.oauth2.service.SSOService;
import com.ibm.ad.srvcross.core.internal.Activator;
import com.ibm.ad.srvcross.core.internal.Messages;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Some cross utilities
 * 
 */
public class CrossUtils {
  public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n5737-B16\n© Copyright IBM Corp. 2003, 2020.\nUS Government Users Restricted Rights - Use, " //
      + "duplication or disclosure\nrestricted by GSA ADP Schedule Contract with IBM Corp.\n\n"; //$NON-NLS-1$

  // logger for this class
  private static final Logger L = LoggerFactory.getLogger(CrossUtils.class);

  /** the project summary stored procedure **/
  public static final String SP_PROJECT_SUMMARY = "spRep_ProjectRelationSummary"; //$NON-NLS-1$
  
  /** the projects stored procedure **/
  public static final String SP_GETPROJECTS = "spRep_GetProjectDetails"; //$NON-NLS-1$
  
  /** the resource types stored procedure **/
  public static final String SP_GETRESTYPES = "spRep_GetResourceTypes"; //$NON-NLS-1$
  
  /** the project details stored procedure */
  public static final String SP_PROJDETAILS = "spRep_ProjectRelationDetails"; //$NON-NLS-1$
  
  /** the internal project details stored procedure */
  public static final String SP_PROJINTERNAL = "spRep_ProjectInternalRelations"; //$NON-NLS-1$
  
  /** the resource details stored procedure */
  public static final String SP_GETRESOURCES = "spRep_GetResourceDetails"; //$NON-NLS-1$
  
  /** the statement position details stored procedure */
  public static final String SP_STMT_POS = "spRep_GetStatementPositionDetails"; //$NON-NLS-1$
  
  /** the cross project name **/ 
  public static final String ALL_CROSS_PROJECTS = "All cross projects filtered by the workspace restrictions"; //$NON-NLS-1$

  /** all projects which are cross based on selected programs as input of some 2-sided review session**/ 
  public static final String SELECTED_PROGRAMS = "selected programs as input"; //$NON-NLS-1$

  /** actual active related projects or excluded projects **/
  public static final String EXCLUDED_PROJECTS = "excluded cross projects"; //$NON-NLS-1$

  /** the project summary data **/
  public static final String PROJECT_SUMMARY_DATA = "data from SP_PROJECT_SUMMARY"; //$NON-NLS-1$

  /** the project relation details data **/
  public static final String PROJECT_RELATION_DETAILS_DATA = "data from SP_PROJECT_RELATION_DETAILS"; //$NON-NLS-1$

  /** all programs details **/
  public static final String PROGRAMS_DETAILS = "data from SP_GETRESOURCES"; //$NON-NLS-1$

  /** the cross input projects **/
  public static final String INPUT_PROJECT_MAP = "cross input projects"; //$NON-NLS-1$

  /** all projects info **/
  public static final String ALL_PROJECT_MAP = "all projects"; //$NON-NLS-1$

  /** all cross projects info **/
  public static final String ALL_PROJECT_CROSS_INFO_MAP = "all cross projects"; //$NON-NLS-1$

  /** the key name for the statement http request data **/
  public static final String DATA_KEY = "data for request "; //$NON-NLS-1$

  /** the key for the original id of cross statement info **/
  public static final String CROSS_ORIG_ID = "statement info id"; //$NON-NLS-1$

  /** a valid editorID **/
  public static final String EDITOR_ID = "editor type id"; //$NON-NLS-1$

  /**
   * Prepares a((cross service)) URL out of more elements
   * 
   * @param prefix
   * @param params
   * @return valid url
   */
  @SafeVarargs
  public static String prepareURL(String prefix, Pair<String, String>... params) {
    String url = null;

    try {
      // Builds prefix?name=value&name=value with values appended as given. For example, one pair
      // (spName, X) gives endpoint?spName=X. With no pairs the result is just "prefix?", and a
      // null prefix becomes "null?".
      url = prefix + "?"; //$NON-NLS-1$
      int no = 1;
      for (Pair<String, String> parameter : params) {
        String paramName = parameter.getFirst();
        String paramVal = parameter.getSecond();
        url += paramName + "=" + paramVal; //$NON-NLS-1$
        // no counts pairs from 1, so the '&' is added between pairs and never after the last one.
        if (no < params.length) {
          url += "&"; //$NON-NLS-1$
        }
        no++;
      }
      return url;
    } catch (Exception e) {
      L.error("error preparing url. prefix={}; params={}", prefix, params, e); //$NON-NLS-1$
    }

    // This is reached only when a pair throws, such as a null pair. The URL built so far is
    // returned after the error is logged.
    return url;
  }

  /**
   * Executes the request and parse response
   * 
   * @param request
   * @return JsonArray
   * @throws Exception
   */
  public static JsonArray runRequest(String request) throws Exception {
    JsonArray data = null;
    // Without SSOService nothing is sent and null is returned; this is only logged.
    SSOService sso = (SSOService) ServiceUtils.getService(SSOService.class);
    if (sso != null) {
      HttpResponseConsumer consumer = new HttpResponseConsumer();
      URL url = new URL(request);
      // The request fills the consumer, and its code and content are read only after this call.
      sso.request(url, consumer);

      String ret = consumer.getContent();
      L.debug("requesting: {}", request); //$NON-NLS-1$
      // Only a 200 response is parsed. The body must be a JSON object holding a "results" array,
      // for example {"results":[]} yields an empty array. If the key is missing, data stays null.
      if (consumer.getHttpCode() == 200) {
        // all ok
        L.debug("response code 200"); //$NON-NLS-1$
        // {"results":[]}

        // parse the json
        JsonReader reader = Json.createReader(new ByteArrayInputStream(ret.getBytes()));
        JsonObject root = reader.readObject();
        data = root.getJsonArray("results");
        L.debug("results : {}", data); //$NON-NLS-1$
      } else {
        // A code of -1 throws, so the polling thread stops for good. Any other non-200 code is
        // shown to the user and returns null.
        if (consumer.getHttpCode() == -1) {
          String msg = Messages.getString(CrossUtils.class, "request.cross.server.notstarted");
          throw new Exception(msg);
        }
        // not available
        String msg = Messages.getString(CrossUtils.class, "request.cross.response.error", new String[] {String.valueOf(consumer.getHttpCode())}); //$NON-NLS-1$
        LogUtil.displayErrorMessage(new Status(IStatus.ERROR, Activator.PLUGIN_ID, msg, null), false);
      }
    } else {
      L.error("cannot find SSOService!"); //$NON-NLS-1$
    }

    return data;
  }

  /**
   * @return the Result Endpoint
   */
  public static String getQueryResultEndpoint() {
    // The outcomes differ on purpose: a missing service throws, a service that is not started
    // returns null, and otherwise the configured endpoint, which may be empty, is returned.
    CrossService srv = (CrossService) ServiceUtils.getService(CrossService.class.getName());
    L.trace("cross service={}", srv); //$NON-NLS-1$
    if (srv == null) {
      throw new RuntimeException("no cross service available!");
    }

    if (!srv.isStarted()) {
      L.error("cross service not started!");
      return null;
    }

    return srv.getQueryResultEndpoint();
  }

  /**
   * @param allPrjs
   *          - all projects visible for this user
   * @return the available cross project information
   * @throws Exception
   */
  public static List<Triplet<String, String, String>> getCrossPrjs(Set<String> allPrjs) throws Exception {
    List<Triplet<String, String, String>> result = new ArrayList<>();
    // check that web service is started
    String endpoint = getQueryResultEndpoint();
    // A null or empty endpoint yields an empty list rather than an exception.
    if (endpoint != null && !endpoint.isEmpty()) {
      String request = CrossUtils.prepareURL(endpoint, new Pair<String, String>("spName", CrossUtils.SP_GETPROJECTS));
      JsonArray prjData = CrossUtils.runRequest(request);
      if (prjData != null) {
        for (int i = 0; i < prjData.size(); i++) {
          JsonObject prjInfo = prjData.getJsonObject(i);
          String name = prjInfo.getString("ProjectName");

          // A null allPrjs disables the visibility filter, so every project from the service is
          // kept.
          if (allPrjs != null && !allPrjs.contains(name)) {
            L.debug("project {} has cross details, but is not visible for the current user", name);
            continue;
          }

          String id = prjInfo.getString("ProjectID");
          String guid = prjInfo.getString("ProjectGUID");

          // The order is name, guid, id, which differs from the order the fields are read.
          // Consumers must index the triplet in this order.
          result.add(new Triplet<>(name, guid, id));
        }
      } else {
        L.warn("no cross projects found. Check the cross service is working properly!");
      }
    } else {
      L.warn("request result endpoint is not filled in CCS");
    }

    return result;
  }
}
