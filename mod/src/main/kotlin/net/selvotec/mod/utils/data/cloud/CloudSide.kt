/*
 * Defines two constants, PC and CLOUD, with no fields or behavior.
 */
package net.selvotec.mod.utils.data.cloud

enum class CloudSide {
    PC, CLOUD
}
