/*
 * Gets a key for an index by passing the index and items[index] to key.
 */
package com.norteno.tv.ui

private class ItemsIndexedKey(
  private val key: (Int, Any?) -> Any?,
  private val items: List<Any?>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = key(index, items[index])
}
