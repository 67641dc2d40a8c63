package dev.lanmerel.ksp.ksp

import com.google.devtools.ksp.getConstructors
import com.google.devtools.ksp.getDeclaredFunctions
import com.google.devtools.ksp.processing.KSPLogger
import com.google.devtools.ksp.processing.Resolver
import com.google.devtools.ksp.symbol.ClassKind
import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSFunctionDeclaration
import com.google.devtools.ksp.symbol.KSValueParameter

import dev.lanmerel.adapters.catalog.AdapterSignature
import dev.lanmerel.adapters.catalog.ComposableScanRoot
import dev.lanmerel.adapters.catalog.ComposeAdapterCatalog
import dev.lanmerel.adapters.catalog.ConstructorScanRoot
import dev.lanmerel.adapters.catalog.ConstructorSignature
import dev.lanmerel.adapters.catalog.FactoryShape
import dev.lanmerel.adapters.catalog.ParamDescriptor
import dev.lanmerel.adapters.catalog.ParamKind
import dev.lanmerel.adapters.catalog.ParamKindClassifier
import dev.lanmerel.adapters.catalog.ScanRoots
import dev.lanmerel.adapters.catalog.TypeRef

/**
 * Resolves ScanRoot FQ strings to live KSDeclaration signatures,
 * producing the symbol-free catalog the Generator consumes. Never stores KSDeclaration.
 *
 * FQ lookup goes through [Resolver.getKSNameFromString], so the FQ of every scan root
 * must be known in advance.
 *
 * Overload disambiguation is done at the KS *signature* level: the root carries a list
 * of parameter type FQs, and matching is by exact FQ string per parameter (not by
 * simple name).
 */
internal class KsCatalogBuilder(
    private val resolver: Resolver,
    private val logger: KSPLogger,
) {

    fun build(scanRoots: ScanRoots): ComposeAdapterCatalog {
        val composables = scanRoots.composables
            .mapNotNull { resolveComposable(it, scanRoots) }
            .associateBy { it.fqName }
        val constructors = scanRoots.constructors
            .mapNotNull { resolveConstructor(it, scanRoots) }
            .groupBy { it.typeFqName }
        return ComposeAdapterCatalog(
            3,
            composables = composables,
            constructors = constructors,
        )
    }

    private fun resolveComposable(root: ComposableScanRoot, scanRoots: ScanRoots): AdapterSignature? {
        val ksName = resolver.getKSNameFromString(root.fqName)
        val candidates = resolver
            .getFunctionDeclarationsByName(ksName, includeTopLevel = true)
            .toList()

        if (candidates.isEmpty()) {
            logger.warn(
                "LanmerelAdapterProcessor: composable '${root.fqName}' " +
                    "(id=0x${root.adapterId.toUShort().toString(HEX_RADIX).uppercase()}) " +
                    "was not found on the build classpath. Skipping. " +
                    "Verify the dependency declaring it is on the consumer module's compileClasspath.",
            )
            return null
        }

        val decl = pickOverload(candidates, root.paramTypeFqNames, ownerFqName = root.fqName) ?: return null
        return AdapterSignature(
            fqName = root.fqName,
            adapterId = root.adapterId,
            params = mapParams(decl, scanRoots, ownerFqName = root.fqName),
        )
    }

    private fun resolveConstructor(root: ConstructorScanRoot, scanRoots: ScanRoots): ConstructorSignature? =
        when (root.kind) {
            ConstructorScanRoot.Kind.Constructor -> resolveClassConstructor(root, scanRoots)
            ConstructorScanRoot.Kind.TopLevelFactory -> resolveTopLevelFactory(root, scanRoots)
            ConstructorScanRoot.Kind.ObjectMemberFactory -> resolveObjectMemberFactory(root, scanRoots)
        }

    private fun resolveClassConstructor(root: ConstructorScanRoot, scanRoots: ScanRoots): ConstructorSignature? {
        val ksClassName = resolver.getKSNameFromString(root.typeFqName)
        val classDecl = resolver.getClassDeclarationByName(ksClassName)
        if (classDecl == null) {
            logger.warn(
                "LanmerelAdapterProcessor: constructor type '${root.typeFqName}' " +
                    "(id=0x${root.constructorId.toUShort().toString(HEX_RADIX).uppercase()}) " +
                    "was not found on the build classpath. Skipping.",
            )
            return null
        }

        return ConstructorSignature(
            typeFqName = root.typeFqName,
            constructorId = root.constructorId,
            params = constructorParams(classDecl, scanRoots, ownerFqName = root.typeFqName, signature = root.paramTypeFqNames),
            factoryShape = FactoryShape.Constructor,
        )
    }

    /**
     * Resolves a top-level factory function scan root, registered as if a class type.
     * `root.typeFqName` is the function FQ; `root.paramTypeFqNames` is the overload
     * disambiguation signature (nullable when FQ is unique). Object-member factories
     * are handled by [resolveObjectMemberFactory].
     */
    private fun resolveTopLevelFactory(root: ConstructorScanRoot, scanRoots: ScanRoots): ConstructorSignature? {
        val ksName = resolver.getKSNameFromString(root.typeFqName)
        // Reject functions that live inside an object / class — those go through
        // the object-member factory route.
        val candidates = resolver.getFunctionDeclarationsByName(ksName, includeTopLevel = true)
            .filter { it.parentDeclaration == null }
            .toList()

        if (candidates.isEmpty()) {
            logger.warn(
                "LanmerelAdapterProcessor: factory '${root.typeFqName}' " +
                    "(id=0x${root.constructorId.toUShort().toString(HEX_RADIX).uppercase()}) " +
                    "resolved to no top-level function on the build classpath. Skipping.",
            )
            return null
        }

        val decl = pickOverload(
            candidates = candidates,
            signature = root.paramTypeFqNames,
            ownerFqName = root.typeFqName,
            exactArity = true,
        ) ?: return null

        val knownConstructorTypeFqNames = scanRoots.constructors.map { it.typeFqName }.toSet()
        val params = decl.parameters
            .filterNot { isComposeSyntheticParam(it) }
            .mapIndexed { idx, p -> buildParamDescriptor(p, idx, knownConstructorTypeFqNames) }

        return ConstructorSignature(
            typeFqName = root.typeFqName,
            constructorId = root.constructorId,
            params = params,
            factoryShape = FactoryShape.TopLevelFactory(fnFqName = root.typeFqName),
        )
    }

    /**
     * Resolves a [ConstructorScanRoot] with `kind = ObjectMemberFactory`.
     * `root.typeFqName` is `<ownerFqName>.<methodName>`; `root.paramTypeFqNames` is the
     * overload-disambiguation signature (nullable when FQ is unique). The owner FQ is
     * resolved through `Resolver.getClassDeclarationByName` and must be an object
     * (named or companion). Whether the resolved function carries `@Composable` is
     * propagated to the factory shape.
     */
    private fun resolveObjectMemberFactory(root: ConstructorScanRoot, scanRoots: ScanRoots): ConstructorSignature? {
        val (ownerFqName, methodName) = splitOwnerAndMethod(root.typeFqName) ?: run {
            logger.warn(
                "LanmerelAdapterProcessor: objectFactory '${root.typeFqName}' " +
                    "(id=0x${root.constructorId.toUShort().toString(HEX_RADIX).uppercase()}) " +
                    "FQ must be '<ownerFq>.<methodName>' with at least one '.'. Skipping.",
            )
            return null
        }

        val ksOwnerName = resolver.getKSNameFromString(ownerFqName)
        val ownerDecl = resolver.getClassDeclarationByName(ksOwnerName)
        if (ownerDecl == null) {
            logger.warn(
                "LanmerelAdapterProcessor: objectFactory owner '$ownerFqName' " +
                    "(for '${root.typeFqName}', id=0x${root.constructorId.toUShort().toString(HEX_RADIX).uppercase()}) " +
                    "was not found on the build classpath. Skipping.",
            )
            return null
        }

        if (ownerDecl.classKind != ClassKind.OBJECT) {
            logger.warn(
                "LanmerelAdapterProcessor: objectFactory owner '$ownerFqName' " +
                    "must be an object (named or companion); resolved as ${ownerDecl.classKind}. Skipping.",
            )
            return null
        }

        val matches = ownerDecl.getDeclaredFunctions().filter { it.simpleName.asString() == methodName }.toList()
        if (matches.isEmpty()) {
            logger.warn(
                "LanmerelAdapterProcessor: objectFactory '${root.typeFqName}' " +
                    "resolved owner '$ownerFqName' but no member function named '$methodName' was found. Skipping.",
            )
            return null
        }

        val decl = pickOverload(
            candidates = matches,
            signature = root.paramTypeFqNames,
            ownerFqName = root.typeFqName,
            exactArity = true,
        ) ?: return null

        val isComposable = decl.annotations.any { ann ->
            ann.annotationType.resolve().declaration.qualifiedName?.asString() == COMPOSABLE_FQ
        }

        val knownConstructorTypeFqNames = scanRoots.constructors.map { it.typeFqName }.toSet()
        val params = decl.parameters
            .filterNot { isComposeSyntheticParam(it) }
            .mapIndexed { idx, p -> buildParamDescriptor(p, idx, knownConstructorTypeFqNames) }

        return ConstructorSignature(
            typeFqName = root.typeFqName,
            constructorId = root.constructorId,
            params = params,
            factoryShape = FactoryShape.CompanionFactory(
                ownerFqName = ownerFqName,
                memberFqName = methodName,
                isComposable = isComposable,
            ),
        )
    }

    private fun splitOwnerAndMethod(fq: String): Pair<String, String>? {
        val dot = fq.lastIndexOf('.')
        if (dot <= 0 || dot == fq.lastIndex) return null
        return fq.substring(0, dot) to fq.substring(dot + 1)
    }

    /**
     * Pick the overload matching [signature] (per-param exact match on the parameter
     * type FQ, and nullability matching the optional `?` suffix). When [signature] is
     * null, return the first candidate.
     */
    private fun pickOverload(
        candidates: List<KSFunctionDeclaration>,
        signature: List<String>?,
        ownerFqName: String,
        exactArity: Boolean = false,
    ): KSFunctionDeclaration? {
        if (signature == null) {
            return candidates.first()
        }

        val matches = candidates.filter { decl ->
            signatureMatches(decl.parameters, signature, exactArity = exactArity)
        }

        return when (matches.size) {
            0 -> {
                logger.warn(
                    "LanmerelAdapterProcessor: scan-root '$ownerFqName(${signature.joinToString(", ")})' " +
                        "matched no overload. Available: " +
                        candidates.joinToString { renderSignature(it.parameters) } +
                        ". Skipping.",
                )
                null
            }
            1 -> matches.first()
            else -> {
                logger.warn(
                    "LanmerelAdapterProcessor: scan-root '$ownerFqName(${signature.joinToString(", ")})' " +
                        "still matches ${matches.size} overloads after FQ + nullability filtering. " +
                        "Lengthen the signature past the next divergence and / or add '?' markers. " +
                        "Candidates: ${matches.joinToString { renderSignature(it.parameters) }}. Skipping.",
                )
                null
            }
        }
    }

    /**
     * Per-param signature matcher. [exactArity] selects between two modes:
     *
     *   `false` — PREFIX matching. The signature is allowed to omit trailing params;
     *   parameters BEYOND the signature length are ignored.
     *
     *   `true` — EXACT-ARITY matching. The candidate's parameter count must equal the
     *   signature's length; otherwise the overload is rejected.
     *
     * In both modes an empty signature matches only zero-param overloads.
     *
     * Nullability convention: an entry ending in `?` requires the matching parameter
     * to be nullable; an entry without `?` matches any nullability.
     */
    private fun signatureMatches(
        params: List<KSValueParameter>,
        signature: List<String>,
        exactArity: Boolean = false,
    ): Boolean {
        if (signature.isEmpty()) {
            return params.isEmpty()
        }
        if (exactArity && params.size != signature.size) return false
        if (params.size < signature.size) return false
        for ((p, expected) in params.take(signature.size).zip(signature)) {
            val isNullable = expected.endsWith('?')
            val fq = if (isNullable) expected.dropLast(1) else expected
            val ref = KsTypeRefAdapter.from(p)
            if (ref.fqName != fq) return false
            if (isNullable && !ref.isNullable) return false
        }
        return true
    }

    private fun renderSignature(params: List<KSValueParameter>): String =
        params.joinToString(prefix = "(", postfix = ")") { p ->
            val ref = KsTypeRefAdapter.from(p)
            if (ref.isNullable) "${ref.fqName}?" else ref.fqName
        }

    private fun mapParams(
        fn: KSFunctionDeclaration,
        scanRoots: ScanRoots,
        ownerFqName: String,
    ): List<ParamDescriptor> {
        val knownConstructorTypeFqNames = scanRoots.constructors.map { it.typeFqName }.toSet()

        val result = fn.parameters
            // Compose synthetic params (names starting with `$`) aren't part of the
            // source signature — filter them so the descriptor list matches the call site.
            .filterNot { isComposeSyntheticParam(it) }
            .mapIndexed { idx, p -> buildParamDescriptor(p, idx, knownConstructorTypeFqNames) }

        if (result.isEmpty()) {
            logger.warn(
                "LanmerelAdapterProcessor: '$ownerFqName' resolved to a function with no source-level " +
                    "params after filtering Compose synthetics. The generated adapter will " +
                    "call '$ownerFqName' with no arguments.",
            )
        }
        return result
    }

    private fun constructorParams(
        classDecl: KSClassDeclaration,
        scanRoots: ScanRoots,
        ownerFqName: String,
        signature: List<String>?,
    ): List<ParamDescriptor> {
        val knownConstructorTypeFqNames = scanRoots.constructors.map { it.typeFqName }.toSet()

        if (classDecl.classKind == ClassKind.OBJECT) {
            logger.warn(
                "LanmerelAdapterProcessor: '$ownerFqName' is an `object` declaration; " +
                    "constructor adapters require a class with a primary constructor. " +
                    "Generated body will be empty.",
            )
            return emptyList()
        }

        val ctor = pickConstructor(classDecl, signature, ownerFqName) ?: return emptyList()

        return ctor.parameters
            .filterNot { isComposeSyntheticParam(it) }
            .mapIndexed { idx, p -> buildParamDescriptor(p, idx, knownConstructorTypeFqNames) }
    }

    /**
     * Pick the primary constructor or an overload, with FQ-based disambiguation for
     * overloaded secondary constructors. Mirrors [pickOverload] but operates on
     * `getConstructors()`.
     */
    private fun pickConstructor(
        classDecl: KSClassDeclaration,
        signature: List<String>?,
        ownerFqName: String,
    ): KSFunctionDeclaration? {
        if (signature == null) {
            val primary = classDecl.primaryConstructor
            if (primary == null) {
                logger.warn(
                    "LanmerelAdapterProcessor: '$ownerFqName' has no primary constructor. " +
                        "Add an overload signature ('${ownerFqName}(...)') to disambiguate.",
                )
            }
            return primary
        }

        val candidates = classDecl.getConstructors().toList()
        val matches = candidates.filter {
            signatureMatches(it.parameters, signature, exactArity = true)
        }

        return when (matches.size) {
            0 -> {
                logger.warn(
                    "LanmerelAdapterProcessor: scan-root '$ownerFqName(${signature.joinToString(", ")})' " +
                        "matched no constructor. Available: " +
                        candidates.joinToString { renderSignature(it.parameters) } +
                        ". Skipping.",
                )
                null
            }
            1 -> matches.single()
            else -> {
                logger.warn(
                    "LanmerelAdapterProcessor: scan-root '$ownerFqName(${signature.joinToString(", ")})' " +
                        "is ambiguous — matched ${matches.size} constructors. Skipping.",
                )
                null
            }
        }
    }

    private fun buildParamDescriptor(
        param: KSValueParameter,
        sourceIndex: Int,
        knownConstructorTypeFqNames: Set<String>,
    ): ParamDescriptor {
        val typeRef: TypeRef = KsTypeRefAdapter.from(param)
        val kind: ParamKind = ParamKindClassifier.classify(typeRef, knownConstructorTypeFqNames)
        val isNullable = param.type.resolve().isMarkedNullable
        val name = param.name?.asString() ?: "p$sourceIndex"
        return ParamDescriptor(
            sourceIndex = sourceIndex,
            name = name,
            typeFqName = typeRef.fqName,
            kind = kind,
            hasDefault = param.hasDefault,
            isNullable = isNullable,
        )
    }

    private fun isComposeSyntheticParam(param: KSValueParameter): Boolean {
        val n = param.name?.asString() ?: return false
        return n.startsWith("\$")
    }

    private companion object {
        const val HEX_RADIX: Int = 16
        const val COMPOSABLE_FQ: String = "androidx.compose.runtime.Composable"
    }
}
