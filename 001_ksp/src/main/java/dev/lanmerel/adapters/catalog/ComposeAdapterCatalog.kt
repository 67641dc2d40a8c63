package dev.lanmerel.adapters.catalog

/** A declared type as the catalog sees it; function types carry their receiver and value parameters. */
data class TypeRef(
    val fqName: String,
    val isFunction: Boolean = false,
    val isComposable: Boolean = false,
    val isExtension: Boolean = false,
    val receiverFqName: String? = null,
    val parameterFqNames: List<String> = emptyList(),
    val isNullable: Boolean = false,
)

/** How an adapter param is read from the bytecode params; see [ParamKindClassifier]. */
sealed class ParamKind {
    object Primitive : ParamKind()
    object Lambda : ParamKind()
    object Color : ParamKind()
    object Dp : ParamKind()
    object Sp : ParamKind()
    object TextUnit : ParamKind()
    object Modifier : ParamKind()
    object Token : ParamKind()
    object UnsupportedFallback : ParamKind()

    /** A `@Composable` lambda without value parameters, optionally with a scope receiver. */
    data class ContentSlot(val receiverFqName: String?) : ParamKind()

    /** An object built by a constructor adapter of the same catalog. */
    data class ConstructedObject(val typeFqName: String) : ParamKind()

    /** A `@Composable` lambda with value parameters. */
    data class ComposableFactory(val parameterFqNames: List<String>) : ParamKind()

    /** A `(T) -> Unit` callback such as `onValueChange`. */
    data class ValueChangeLambda(val valueTypeFqName: String) : ParamKind()
}

/** One source-level param of an adapted function or constructor, at its position [sourceIndex]. */
data class ParamDescriptor(
    val sourceIndex: Int,
    val name: String,
    val typeFqName: String,
    val kind: ParamKind,
    val hasDefault: Boolean,
    val isNullable: Boolean,
)

/** A composable the runtime calls by [adapterId]. */
data class AdapterSignature(
    val fqName: String,
    val adapterId: Short,
    val params: List<ParamDescriptor>,
)

/** An object the runtime builds by [constructorId], through [factoryShape]. */
data class ConstructorSignature(
    val typeFqName: String,
    val constructorId: Short,
    val params: List<ParamDescriptor>,
    val factoryShape: FactoryShape,
)

/** How a constructor adapter builds its object. */
sealed class FactoryShape {
    /** `Type(...)`. */
    object Constructor : FactoryShape()

    /** `fn(...)`, a top-level function. */
    data class TopLevelFactory(val fnFqName: String) : FactoryShape()

    /** `Owner.member(...)`, a member of an object. */
    data class CompanionFactory(
        val ownerFqName: String,
        val memberFqName: String,
        val isComposable: Boolean,
    ) : FactoryShape()
}

/** The resolved catalog: composables by FQ name and constructor signatures by type (or factory) FQ name. */
data class ComposeAdapterCatalog(
    val schemaVersion: Int,
    val composables: Map<String, AdapterSignature>,
    val constructors: Map<String, List<ConstructorSignature>>,
)
