/*
 * Orders CloudAuto entries by path size, so shorter paths sort first.
 */
package net.selvotec.mod.utils.data.cloud

private class CloudDiffMergeSortedBy1 : Comparator<CloudAuto> {
  override fun compare(a: CloudAuto, b: CloudAuto): Int = compareValues(a.path.size, b.path.size)
}
