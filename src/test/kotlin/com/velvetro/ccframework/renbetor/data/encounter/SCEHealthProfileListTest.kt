/*
 * Checks that a health profile list keeps the self flag only on the profile most recently added or
 * updated as self: adding a, b and c, with a and c marked, gives false, false, true. The update
 * with id B takes the slot added as b and moves the flag there. After a toJSON round trip, asking
 * for b returns that entry.
 */
package com.velvetro.ccframework.renbetor.data.encounter

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SCEHealthProfileListTest {
    private fun profile(id: String, self: Boolean) = SCEHealthProfile().apply { this.id = id; name = id; isSelf = self; formatAndSetBirthdate(2000, 0, 1) }

    @Test
    fun onlyTheLastProfileMarkedSelfStaysSelf() {
        val list = SCEHealthProfileList()
        list.addHealthProfile(profile("a", true))
        list.addHealthProfile(profile("b", false))
        list.addHealthProfile(profile("c", true))
        assertEquals(listOf(false, false, true), list.profiles.map { it.isSelf })
        list.updateHealthProfile(profile("B", true))
        assertEquals(listOf(false, true, false), list.profiles.map { it.isSelf })
        assertEquals("B", SCEHealthProfileList(list.toJSON()).getHealthProfile("b")!!.id)
    }
}
