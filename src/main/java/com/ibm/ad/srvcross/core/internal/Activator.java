package com.ibm.ad.srvcross.core.internal;

import com.ibm.ad.srvcross.core.itf.ICrossService;
import com.ibm.ad.srvcross.core.itf.impl.CrossServiceImpl;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The activator class controls the plug-in life cycle
 * 
 */
public class Activator extends AbstractUIPlugin {
  public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n5737-B16\n© Copyright IBM Corp. 2003, 2019.\nUS Government Users Restricted Rights - Use, " //
      + "duplication or disclosure\nrestricted by GSA ADP Schedule Contract with IBM Corp.\n\n"; //$NON-NLS-1$

  // logger for this class
  private static final Logger L = LoggerFactory.getLogger(Activator.class);

  /**
   * The plug-in ID
   */
  public static final String PLUGIN_ID = "com.ibm.ad.srvcross.core"; //$NON-NLS-1$

  // The shared instance
  private static Activator plugin;

  /**
   * The constructor
   */
  public Activator() {
    // getDefault returns this instance from construction until stop clears it.
    plugin = this;
  }

  /*
   * (non-Javadoc)
   * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
   */
  @Override
  public void start(BundleContext context) throws Exception {
    super.start(context);
    CrossServiceImpl crossService = new CrossServiceImpl();
    // Constructing CrossServiceImpl already starts its polling thread, so polling runs before the
    // service is registered. The registration name must match the one stop looks up, or stop finds
    // nothing and the thread keeps running.
    context.registerService(ICrossService.class.getName(), crossService, null);
    L.debug("registering service: {}", ICrossService.class.getName());
  }

  /*
   * (non-Javadoc)
   * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
   */
  @Override
  public void stop(BundleContext context) throws Exception {
    // stop the cross service pooling and release the service.
    ServiceReference<?> connReference = context.getServiceReference(ICrossService.class.getName());
    if (connReference != null) {
      // The cast assumes the object registered in start. The reference taken by getService is
      // released again by ungetService below.
      CrossServiceImpl service = (CrossServiceImpl) context.getService(connReference);
      service.shouldStop();
      L.debug("unregistering service {}", ICrossService.class.getName());
      context.ungetService(connReference);
    }

    // Cleared before super.stop, so getDefault returns null once stopping begins.
    plugin = null;
    super.stop(context);
  }

  /**
   * Returns the shared instance
   * 
   * @return the shared instance
   */
  public static Activator getDefault() {
    return plugin;
  }

}
