/**
 * Defaults unannotated types here to non-null; the injected interfaces mark nullable returns
 * explicitly.
 */
@NullMarked
package net.cydenor.renderchest.impl.injected;

import org.jspecify.annotations.NullMarked;
