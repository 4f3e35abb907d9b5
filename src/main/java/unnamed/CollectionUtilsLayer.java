/*
 * Declares nothing; CollectionUtils extends it to inherit listOf from further up.
 */
package unnamed;

public abstract class CollectionUtilsLayer extends CollectionUtilsBase {}
