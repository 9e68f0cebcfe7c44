/*
 * Subclasses FileProvider with no changes, inheriting all of its behavior.
 */
package com.ellanex.rutas.dev;

import androidx.core.content.FileProvider;

public final class UpdateFileProvider extends FileProvider {}
