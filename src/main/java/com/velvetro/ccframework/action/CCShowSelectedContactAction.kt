/*
 * Only declares the action type tag for showing the selected contact and overrides nothing from
 * CCAction.
 */
package com.velvetro.ccframework.action

import app.host2.CCHostActivity

class CCShowSelectedContactAction(host: CCHostActivity): CCAction(host, ACTION_TYPE_SHOW_SELECTED_CONTACT) {
  companion object {
    const val ACTION_TYPE_SHOW_SELECTED_CONTACT = "showSelContact"
  }
}
