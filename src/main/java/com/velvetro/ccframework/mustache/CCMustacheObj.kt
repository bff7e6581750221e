/*
 * Mustache model whose style holds the host's standard theme colors.
 */
package com.velvetro.ccframework.mustache

import app.host.HostActivity

class CCMustacheObj(host: HostActivity) : MustacheModel() {

    init
    {
        style = CCMustacheStyle(host)
    }
}
