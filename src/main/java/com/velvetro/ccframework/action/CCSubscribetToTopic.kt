/*
 * A subscribe-to-topic action whose execute only reports whether resource is set, returning true
 * exactly when it is non-null.
 */
package com.velvetro.ccframework.action

import app.host2.CCHostActivity

class CCSubscribetToTopic(protected var ccHost: CCHostActivity):CCAction(ccHost, ACTION_TYPE_SUBSCRIBE_TO_TOPIC) {
  companion object {
    private const val TAG = "CCSubscribeToTopic"
    const val ACTION_TYPE_SUBSCRIBE_TO_TOPIC = "ccSubscribeToTopic"
  }

  var resource: String? = null
  var style = ""
  override fun execute(): Boolean {
    return resource != null
  }
}
