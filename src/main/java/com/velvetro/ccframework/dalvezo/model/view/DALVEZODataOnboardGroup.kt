/*
 * Holds an id, a name and an optional list of ACViewPage items.
 */
package com.velvetro.ccframework.dalvezo.model.view

import com.velvetro.acframework.data.ACViewPage

class DALVEZODataOnboardGroup {
    var iid: Long? = null
    var name: String? = null
    var onboards: List<ACViewPage>? = null
}
