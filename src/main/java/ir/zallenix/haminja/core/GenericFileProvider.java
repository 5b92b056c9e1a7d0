/*
 * Subclass of FileProvider that adds nothing and inherits all its behaviour.
 */
package ir.zallenix.haminja.core;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
