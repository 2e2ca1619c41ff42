// Stand-in for the maker's GUI library (net.selvotec.guilib): its log.
package net.selvotec.guilib.core

import org.slf4j.LoggerFactory

object Log {
    private val logger = LoggerFactory.getLogger("guilib")

    fun warn(message: String) = logger.warn(message)
}
