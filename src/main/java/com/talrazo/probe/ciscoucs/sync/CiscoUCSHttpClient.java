/*
 * Base for CiscoUCS server requests that passes the servlet name and method up and supplies
 * ciscoucs as the module URL prefix.
 */
package com.talrazo.probe.ciscoucs.sync;

import com.talrazo.probe.netflow.http.HttpMethod;
import com.talrazo.probe.network.http.NetworkHttpClient;

public abstract class CiscoUCSHttpClient extends NetworkHttpClient {

  public CiscoUCSHttpClient(String servletUrl, HttpMethod method) {
    super(servletUrl, method);
  }

  @Override
  protected String getModuleUrlPrefix() {
    return "ciscoucs";
  }
}
