/*
 * The minimal contract the pool uses: a validity check and a base URL.
 */
package com.talrazo.probe.veeam.connection;

public interface VeeamConnection
{
	public boolean isValid();

	public String getUrl();

}
