/*
 * Holds two callbacks: onShow takes a page and an optional section. intro defaults to true.
 */
package net.selvotec.mod.partyfinder.gui

data class OnboardingProps(
    val onShow: (page: String, section: String?) -> Unit,
    val onDone: () -> Unit,
    val intro: Boolean = true
)
