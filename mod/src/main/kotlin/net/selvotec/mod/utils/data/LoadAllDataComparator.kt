package net.selvotec.mod.utils.data

import java.lang.reflect.Field

// Fields stored in SboData.json sort before all others.
class LoadAllDataComparator : Comparator<Field> {
    /**
     * False sorts before true, so SboData.json fields come first; both fields must be non-null and
     * carry DataField.
     */
    override fun compare(a: Field?, b: Field?): Int =
        compareValues(
            a!!.getAnnotation(DataField::class.java).fileName != "SboData.json",
            b!!.getAnnotation(DataField::class.java).fileName != "SboData.json",
        )
}
