/*
 * Holds the mid server's up/down status, requests per minute and last request count for the whole
 * process. The single instance is created lazily with double-checked locking on a volatile field.
 */
package com.talrazo.poller.midserver;

import com.manageengine.eum.poller.midserver.MidServerStatsInterface;

/**
 * Singleton class to maintain Mid Server Statistics
 */
public class MidServerStats implements MidServerStatsInterface {

  private static volatile MidServerStats instance;

  private boolean status;
  private long reqPerMin;


  private long lastReqCount;

  private MidServerStats() {
  }

  public static MidServerStats getInstance() {
    if (instance == null) {
      synchronized (MidServerStats.class) {
        if (instance == null) {
          instance = new MidServerStats();
        }
      }
    }
    return instance;
  }

  public long getReqPerMin() {
    return reqPerMin;
  }

  public boolean getStatus() {
    return status;
  }

  public void setReqPerMin(long reqPerMin) {
    this.reqPerMin = reqPerMin;
  }

  /**
   * Marking the server down zeroes the per-minute rate, so a stale rate is never reported. Marking
   * it up leaves the rate as it was.
   */
  public void setStatus(boolean status) {
    this.status = status;
    if(!status) {
     this.reqPerMin = 0;
    }
  }

  public long getLastReqCount() {
    return lastReqCount;
  }

  public void setLastReqCount(long lastReqCount) {
    this.lastReqCount = lastReqCount;
  }

}
