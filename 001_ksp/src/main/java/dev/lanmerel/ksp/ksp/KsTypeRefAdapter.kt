package dev.lanmerel.ksp.ksp

import com.google.devtools.ksp.symbol.KSType
import com.google.devtools.ksp.symbol.KSTypeArgument
import com.google.devtools.ksp.symbol.KSTypeReference
import com.google.devtools.ksp.symbol.KSValueParameter
import com.google.devtools.ksp.symbol.Variance
import dev.lanmerel.adapters.catalog.TypeRef

/**
 * Converts KSP type references into runtime [TypeRef] descriptors.
 *
 * Nested generic types are flattened to their raw FQN, and star
 * projections resolve to kotlin.Any.
 */
object KsTypeRefAdapter {

    private const val KOTLIN_ANY = "kotlin.Any"

    /** Builds a [TypeRef] from a value parameter's declared type. */
    fun from(param: KSValueParameter): TypeRef = from(param.type)

    fun from(typeReference: KSTypeReference): TypeRef {
        val resolved = typeReference.resolve()
        val fqName = resolvedFqName(resolved)
        // This is the nullability of the outer type only. For example, (() -> Unit)? is nullable.
        val isNullable = resolved.isMarkedNullable

        // Non-function types carry only their raw name and nullability, with no parameter or
        // receiver details.
        if (!resolved.isFunctionType && !resolved.isSuspendFunctionType) {
            return TypeRef(fqName, isNullable = isNullable)
        }
        return functionTypeRef(typeReference, resolved, fqName, isNullable)
    }

    private fun functionTypeRef(
        typeReference: KSTypeReference,
        resolved: KSType,
        fqName: String,
        isNullable: Boolean,
    ): TypeRef {
        // Matching is by short name only, so any annotation named ExtensionFunctionType marks the
        // type as an extension.
        val isExtension = isExtensionFunctionType(typeReference, resolved)
        val isComposable = isComposable(typeReference, resolved)

        // The last type argument of a function type is its return type, so it is dropped here. For
        // example, (Int, String) -> Unit carries arguments [Int, String, Unit] and leaves [Int,
        // String]. An empty argument list stays empty.
        val nonReturnArgs = resolved.arguments.dropLast(1)
        val (receiverFqName, valueParamFqNames) =
            if (isExtension && nonReturnArgs.isNotEmpty()) {
                // Type-level @ExtensionFunctionType receivers appear as the first argument.
                fqOf(nonReturnArgs[0]) to nonReturnArgs.drop(1)
            } else {
                // No receiver is recorded when the type is not an extension or has no non-return
                // arguments. In that case every remaining argument counts as a value parameter.
                null to nonReturnArgs
            }

        return TypeRef(
            fqName = fqName,
            isFunction = true,
            isComposable = isComposable,
            isExtension = isExtension,
            receiverFqName = receiverFqName,
            parameterFqNames = valueParamFqNames.map(::fqOf),
            isNullable = isNullable,
        )
    }

    /** Composable can be declared on the type reference or on the resolved type. */
    private fun isComposable(typeReference: KSTypeReference, resolved: KSType): Boolean =
        hasShortName(typeReference, resolved, "Composable")

    private fun isExtensionFunctionType(typeReference: KSTypeReference, resolved: KSType): Boolean =
        hasShortName(typeReference, resolved, "ExtensionFunctionType")

    /** Looks for an annotation by short name on either the reference or the resolved type. */
    private fun hasShortName(
        typeReference: KSTypeReference,
        resolved: KSType,
        shortName: String,
    ): Boolean =
        typeReference.annotations.any { it.shortName.asString() == shortName } ||
            resolved.annotations.any { it.shortName.asString() == shortName }

    /** Nested generics flatten to their raw fully-qualified name (no args baked in). */
    private fun resolvedFqName(type: KSType): String =
        type.declaration.qualifiedName?.asString()
            ?: type.declaration.simpleName.asString()

    /**
     * The FQN of a KSTypeArgument's underlying type. Star projections (`*`) or a
     * null-typed argument resolve to `kotlin.Any`.
     */
    private fun fqOf(arg: KSTypeArgument): String {
        // A star projection is checked before its type, so it maps to kotlin.Any without resolving
        // anything.
        if (arg.variance == Variance.STAR) return KOTLIN_ANY
        val type = arg.type ?: return KOTLIN_ANY
        return resolvedFqName(type.resolve())
    }
}
