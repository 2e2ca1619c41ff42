package net.selvotec.mod.config

/** An enum constant shown as a settings option, with its label and description. */
interface Option {
    val label: String
    val description: String get() = ""
}

/** Marks the enum constant that switches the feature off. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class OffOption
