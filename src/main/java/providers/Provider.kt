/*
 * Declares a source that hands out an object on each get call.
 */
package providers

interface Provider {
  fun get(): Any
}
