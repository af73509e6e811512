/*
 * Read-only counters for the current session: overall number, number today, duration.
 */
package com.obrinex.analytics;

public interface SessionInfoApi {

  int getSessionNumber();

  int getSessionDayNumber();

  long getSessionDuration();
}
