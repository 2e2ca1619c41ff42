/*
 * Serializable body with one required profileId string field.
 */
package net.selvotec.mod.partyfinder.api

import kotlinx.serialization.Serializable

@Serializable
data class ProfileBody(val profileId: String)
