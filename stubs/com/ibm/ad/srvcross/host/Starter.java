package com.ibm.ad.srvcross.host;

import com.ez.eclient.service.rsrv.cross.CrossService;
import com.ez.internal.utils.Pair;
import com.ez.internal.utils.ServiceUtils;
import com.ez.internal.utils.Triplet;
import com.ibm.ad.oauth2.service.SSOService;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.Callable;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Stand-in for the client that loads this plug-in: starts an Equinox framework, registers the
 * client's services, installs and starts the plug-in jar, calls each job as a client plug-in does and
 * prints the answers. Usage: Starter ENDPOINT [PROJECT...]
 */
public class Starter {
  private static final String JAR = "target/com.ibm.ad.srvcross.core.jar";

  // the outside packages that the plug-in imports, exported by the system bundle from the classpath
  private static final String PACKAGES = "com.ez.eclient.service.rsrv.cross,com.ez.internal.utils,com.ez.mu.utils,"
      + "com.ibm.ad.oauth2.model,com.ibm.ad.oauth2.service,javax.json,org.eclipse.core.runtime,org.eclipse.ui.plugin,org.slf4j";

  /**
   * @return a started Equinox framework, whose context ServiceUtils holds
   */
  public static Framework startFramework() throws Exception {
    Map<String, String> config = new HashMap<>();
    config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, PACKAGES);
    config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("osgi").toString());
    Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
    framework.start();
    ServiceUtils.setContext(framework.getBundleContext());
    return framework;
  }

  public static void main(String[] args) throws Exception {
    String endpoint = args[0];
    Set<String> projects = new LinkedHashSet<>(Arrays.asList(args).subList(1, args.length));
    Framework framework = startFramework();
    BundleContext context = framework.getBundleContext();
    context.registerService(CrossService.class.getName(), new CrossService(true, endpoint), null);
    context.registerService(SSOService.class.getName(), new SSOService(), null);
    Bundle plugin = context.installBundle(new File(JAR).toURI().toString());
    plugin.start();
    System.out.println("started " + plugin.getSymbolicName() + ", active: " + (plugin.getState() == Bundle.ACTIVE));
    Thread.sleep(2000);

    // the classpath holds its own copy of ICrossService, so the reference is taken unfiltered
    Object crossService = context.getService(context.getAllServiceReferences("com.ibm.ad.srvcross.core.itf.ICrossService", null)[0]);
    Method hasCross = plugin.loadClass("com.ibm.ad.srvcross.core.itf.ICrossService").getMethod("hasCross", String.class);
    for (String project : projects) {
      print("hasCross(" + project + ")", () -> hasCross.invoke(crossService, project));
    }
    Class<?> utils = plugin.loadClass("com.ibm.ad.srvcross.core.utils.CrossUtils");
    print("getQueryResultEndpoint()", () -> utils.getMethod("getQueryResultEndpoint").invoke(null));
    print("getCrossPrjs(" + projects + ")", () -> {
      List<String> triplets = new ArrayList<>();
      for (Object each : (List<?>) utils.getMethod("getCrossPrjs", Set.class).invoke(null, projects)) {
        Triplet<?, ?, ?> triplet = (Triplet<?, ?, ?>) each;
        triplets.add("(" + triplet.getFirst() + ", " + triplet.getSecond() + ", " + triplet.getThird() + ")");
      }
      return triplets;
    });
    Pair<?, ?> spName = new Pair<>("spName", utils.getField("SP_GETRESTYPES").get(null));
    String url = (String) utils.getMethod("prepareURL", String.class, Pair[].class).invoke(null, endpoint, new Pair[] {spName});
    print("runRequest(" + url + ")", () -> utils.getMethod("runRequest", String.class).invoke(null, url));

    plugin.stop();
    framework.stop();
    framework.waitForStop(10000);
  }

  private static void print(String call, Callable<?> job) {
    try {
      System.out.println(call + " = " + job.call());
    } catch (Exception e) {
      Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
      System.out.println(call + " threw: " + cause.getMessage());
    }
  }
}
