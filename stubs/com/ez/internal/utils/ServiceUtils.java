package com.ez.internal.utils;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Stand-in for the client's service lookup: finds services in the OSGi registry of the context it
 * is handed (the client's utilities plug-in holds its own).
 */
public class ServiceUtils {
  private static BundleContext context;

  public static void setContext(BundleContext bundleContext) {
    context = bundleContext;
  }

  /**
   * @return the service registered under className, or null
   */
  public static Object getService(String className) {
    ServiceReference<?> reference = context.getServiceReference(className);
    return reference == null ? null : context.getService(reference);
  }

  public static Object getService(Class<?> clazz) {
    return getService(clazz.getName());
  }
}
