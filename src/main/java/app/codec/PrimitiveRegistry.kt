/*
 * Holds the maps of primitive constructors and wrappers, and the key that a constructor is indexed
 * under, made from its key type and primitive type.
 */
package app.codec

class PrimitiveRegistry(@JvmField val constructors: Map<Any?, Any?>, @JvmField val wrappers: Map<Any?, Any?>)

/** Makes primitives of one type from keys of one type; two constructors are equal only when they are one object. */
class PrimitiveConstructor(@JvmField val keyType: Class<*>, @JvmField val primitiveType: Class<*>)

/**
 * Equal whenever both classes match, unlike PrimitiveConstructor, so two constructors of the same
 * types land under one key.
 */
data class ConstructorIndex(val keyType: Class<*>, val primitiveType: Class<*>) {
  override fun toString(): String = keyType.name + " with primitive type: " + primitiveType.name
}
