/**
 * Applies JSpecify non-null defaults to every unannotated type in this package.
 */
@NullMarked
package net.cydenor.renderchest.mixins;

import org.jspecify.annotations.NullMarked;
