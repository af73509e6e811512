/*
 * Public interface with no methods, implemented by UserProperties.
 */
package com.obrinex.analytics;

public interface UserPropertiesApi {
}
