/*
 * Holds the onboarding callbacks, one taking page and section names; intro defaults to true.
 */
package net.selvotec.mod.partyfinder.gui

data class OnboardingProps(
    val onShow: (page: String, section: String) -> Unit,
    val onDone: () -> Unit,
    val intro: Boolean = true,
)
