package com.ibm.ad.srvcross.core.itf;

/**
 * Interface for cross service
 * 
 */
public interface ICrossService {
  /**
   * Search given project name in cross projects
   * 
   * @param projectName
   * @return boolean
   */
  public boolean hasCross(String projectName);
}
