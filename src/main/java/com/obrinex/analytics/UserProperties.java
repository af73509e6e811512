/*
 * Package-private implementation of UserPropertiesApi; neither declares any members.
 */
package com.obrinex.analytics;

class UserProperties implements UserPropertiesApi {
}
