/*
 * Declares an empty public final class with no fields or methods.
 */
package com.ellanex.rutas.dev;

public final class UpdatePolicy$$ExternalSyntheticBackport0 {
}
