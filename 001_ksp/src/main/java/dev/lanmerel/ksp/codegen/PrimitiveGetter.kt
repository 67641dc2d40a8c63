package dev.lanmerel.ksp.codegen

/**
 * A getter method name paired with an optional default expression.
 */
internal data class PrimitiveGetter(val method: String, val defaultExpression: String?)
