/*
 * Picks a ParamKind for a TypeRef by checking function types first, then fixed Compose and Kotlin
 * FQ names, then whether KBCParamGetters has a token getter, and last the caller's set of
 * constructor types. Nullability is never read, so kotlin.Any? counts as Primitive. A name found
 * in none of these lists, such as kotlin.Long, falls back.
 */
package dev.lanmerel.adapters.catalog

import dev.lanmerel.ksp.codegen.KBCParamGetters

/** Assigns each param type its [ParamKind]; the first rule that fits wins. */
object ParamKindClassifier {

    private val PRIMITIVES = setOf(
        "kotlin.Boolean", "kotlin.Int", "kotlin.Float", "kotlin.String", "kotlin.Char", "kotlin.Any",
    )

    fun classify(typeRef: TypeRef, knownConstructorTypeFqNames: Set<String>): ParamKind {
        if (typeRef.isFunction) return classifyFunction(typeRef)
        val fq = typeRef.fqName
        return when {
            fq in PRIMITIVES -> ParamKind.Primitive
            fq == "androidx.compose.ui.graphics.Color" -> ParamKind.Color
            fq == "androidx.compose.ui.unit.Dp" -> ParamKind.Dp
            fq == "androidx.compose.ui.unit.TextUnit" -> ParamKind.TextUnit
            fq == "androidx.compose.ui.Modifier" -> ParamKind.Modifier
            KBCParamGetters.tokenGetter(fq) != null -> ParamKind.Token
            fq in knownConstructorTypeFqNames -> ParamKind.ConstructedObject(fq)
            else -> ParamKind.UnsupportedFallback
        }
    }

    private fun classifyFunction(typeRef: TypeRef): ParamKind {
        val params = typeRef.parameterFqNames
        if (typeRef.isComposable) {
            // A composable lambda is settled here, before the receiver check, so a receiver never
            // turns it into a fallback.
            return if (params.isEmpty()) ParamKind.ContentSlot(typeRef.receiverFqName) else ParamKind.ComposableFactory(params)
        }
        if (typeRef.receiverFqName != null) return ParamKind.UnsupportedFallback
        return when (params.size) {
            0 -> ParamKind.Lambda
            1 -> ParamKind.ValueChangeLambda(params.single())
            else -> ParamKind.UnsupportedFallback
        }
    }
}
