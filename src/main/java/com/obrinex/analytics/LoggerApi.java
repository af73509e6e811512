/*
 * Declares the app-facing logging calls: named events, optionally with a data map, and revenue
 * records, optionally with message, order id and receipt data.
 */
package com.obrinex.analytics;

import java.util.Map;

public interface LoggerApi {

  void logEvent(String eventName);

  void logEvent(String eventName, Map<String, Object> data);

  void logRevenue(String productId, float price, int count);

  void logRevenueWithData(String productId,
                          float price,
                          int count,
                          String message,
                          String orderId,
                          Map<String, Object> receiptData);
}
