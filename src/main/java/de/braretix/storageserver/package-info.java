/**
 * Types in this package are non-null unless they are annotated otherwise.
 */
@NullMarked
package de.braretix.storageserver;

import org.jspecify.annotations.NullMarked;
