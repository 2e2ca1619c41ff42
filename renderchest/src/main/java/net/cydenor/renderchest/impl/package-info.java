/**
 * Unannotated types in this package default to non-null under JSpecify rules.
 */
@NullMarked
package net.cydenor.renderchest.impl;

import org.jspecify.annotations.NullMarked;
