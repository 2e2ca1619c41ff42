package net.selvotec.mod.partyfinder.api

import kotlinx.serialization.Serializable

/** An error of the party finder API: its code (`NO_PROFILE`, `INVALID_REQUEST`, `MOD_OUTDATED`, ...) and message. */
@Serializable
data class PfError(val code: String = "", val message: String = "")
