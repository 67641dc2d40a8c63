/*
 * Declares two capability stubs whose ids come from constants inside the default app-specific
 * range and match their stub names, plus a concrete view-model class; calling either stub throws.
 */
package com.example

import dev.lanmerel.annotations.LanmerelCapabilityStub
import dev.lanmerel.annotations.LanmerelViewModel

object AppCapabilityIds {
    const val SHARE: Int = 0x4001
    const val OPEN_URL: Int = 0x4002
}

@LanmerelCapabilityStub(id = AppCapabilityIds.SHARE, name = "SHARE")
fun share(text: String): Unit = TODO("provided by the host")

@LanmerelCapabilityStub(id = AppCapabilityIds.OPEN_URL, name = "OPEN_URL")
fun openUrl(url: String): Unit = TODO("provided by the host")

@LanmerelViewModel
class HomeViewModel {
    var title: String = "Home"
}
