/*
 * Each step needs a title and text; selector and section default to null, page to "parties", waits
 * to false.
 */
package net.selvotec.mod.partyfinder.gui

data class OnboardingStep(
    val title: String,
    val text: String,
    val selector: String? = null,
    val page: String = "parties",
    val section: String? = null,
    val waits: Boolean = false
)
