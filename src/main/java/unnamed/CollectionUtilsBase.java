/*
 * An empty link in the chain from CollectionUtilsLayer to ListUtils.
 */
package unnamed;

public abstract class CollectionUtilsBase extends ListUtils {}
