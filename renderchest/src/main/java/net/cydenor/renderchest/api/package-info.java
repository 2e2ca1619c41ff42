@NullMarked
package net.cydenor.renderchest.api;

import org.jspecify.annotations.NullMarked;
