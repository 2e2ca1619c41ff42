package net.selvotec.mod.utils.data

/** Marks a DataManager property that is kept in the named file of the account folder. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class DataField(val fileName: String)
