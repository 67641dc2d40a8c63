/*
 * Checks each function carrying the entry-point annotation and turns it into either a discovered
 * entry point or a diagnostic. scan asks the resolver for annotated symbols, keeps only function
 * declarations, and runs processOne on each in resolver order. The same mutable lists and
 * simple-name map are shared across every call. processOne applies its checks in a fixed order:
 * the composable annotation, then the signature, then simple-name uniqueness. The first failure
 * records one diagnostic and stops, so only functions passing all three reach the list the codegen
 * consumes.
 */
package dev.lanmerel.ksp.entrypoint

import com.google.devtools.ksp.processing.Resolver
import com.google.devtools.ksp.symbol.KSAnnotated
import com.google.devtools.ksp.symbol.KSAnnotation
import com.google.devtools.ksp.symbol.KSFunctionDeclaration
import com.google.devtools.ksp.symbol.KSValueParameter

internal class EntryPointScanner(
    private val resolver: Resolver,
) {
    /**
     * Walks every annotated function declaration the KSP Resolver
     * exposes and emits one of [DiscoveredEntryPoint] /
     * [LanmerelEntryPointDiagnostic] for each.
     */
    fun scan(): ScanResult {
        val diagnostics = mutableListOf<LanmerelEntryPointDiagnostic>()
        val discovered = mutableListOf<DiscoveredEntryPoint>()
        // Maps each accepted simple name to the qualified name that first claimed it. It is shared
        // across all processOne calls, so clashes are caught across packages.
        val seenSimpleNames = mutableMapOf<String, String>()
        resolver.getSymbolsWithAnnotation(FQ_LANMEREL_ENTRY_POINT)
            .filterIsInstance<KSFunctionDeclaration>()
            .forEach { fn ->
                processOne(fn, discovered, diagnostics, seenSimpleNames)
            }
        return ScanResult(discovered, diagnostics)
    }

    data class ScanResult(
        val discovered: List<DiscoveredEntryPoint>,
        val diagnostics: List<LanmerelEntryPointDiagnostic>,
    )

    private fun processOne(
        fn: KSFunctionDeclaration,
        discovered: MutableList<DiscoveredEntryPoint>,
        diagnostics: MutableList<LanmerelEntryPointDiagnostic>,
        seenSimpleNames: MutableMap<String, String>,
    ) {
        val simpleName = fn.simpleName.asString()
        /**
         * Falls back to the bare name when KSP reports no qualified name, as it does for a local
         * function.
         */
        val qualifiedName = fn.qualifiedName?.asString() ?: simpleName

        // 1. @LanmerelComposable is mandatory.
        val hasLanmerelComposable = findAnnotation(fn, FQ_LANMEREL_COMPOSABLE) != null
        if (!hasLanmerelComposable) {
            diagnostics += LanmerelEntryPointDiagnostic.MissingLanmerelComposable(
                functionFqName = qualifiedName,
                node = fn,
            )
            return
        }

        // 2. Signature shape.
        val paramMismatch = validateSignature(fn)
        if (paramMismatch != null) {
            diagnostics += LanmerelEntryPointDiagnostic.SignatureMismatch(
                functionFqName = qualifiedName,
                observedSignature = paramMismatch,
                node = fn,
            )
            return
        }

        // 3. Duplicate simple-name guard.
        val previousFq = seenSimpleNames[simpleName]
        /**
         * For example, accepting com.a.ChatScreen and then meeting com.b.ChatScreen reports the
         * second one and leaves it out. The first stays registered under the key ChatScreen.
         */
        if (previousFq != null && previousFq != qualifiedName) {
            diagnostics += LanmerelEntryPointDiagnostic.DuplicateSimpleName(
                simpleName = simpleName,
                firstFqName = previousFq,
                duplicateFqName = qualifiedName,
                node = fn,
            )
            return
        }
        /**
         * The name is recorded only after the annotation and signature checks pass, so a rejected
         * function never claims a simple name.
         */
        seenSimpleNames[simpleName] = qualifiedName

        discovered += DiscoveredEntryPoint(
            simpleName = simpleName,
            qualifiedName = qualifiedName,
            declaration = fn,
        )
    }

    /**
     * Permitted shape (the only one the codegen knows how to assemble
     * an invoker for): a single `Modifier` parameter with a default value.
     *
     * Anything else returns the actual rendered signature so the
     * diagnostic can quote it verbatim.
     */
    private fun validateSignature(fn: KSFunctionDeclaration): String? {
        val params = fn.parameters
        val rendered = renderSignature(params)
        return when {
            // `(modifier: Modifier = Modifier)` passes. `(modifier: Modifier)` has no default, so
            // it fails and is quoted as "(modifier: androidx.compose.ui.Modifier)".
            params.size == 1 -> {
                val p = params.single()
                // A type that does not resolve has a null qualified name, which never equals
                // FQ_MODIFIER, so the parameter is rejected.
                val typeFq = p.type.resolve().declaration.qualifiedName?.asString()
                val isModifier = typeFq == FQ_MODIFIER
                if (isModifier && p.hasDefault) null else rendered
            }
            else -> rendered
        }
    }

    private fun renderSignature(params: List<KSValueParameter>): String {
        // A function with no parameters renders as "()" and also falls into the rejected branch of
        // validateSignature.
        if (params.isEmpty()) return "()"
        return params.joinToString(prefix = "(", postfix = ")") { p ->
            val name = p.name?.asString() ?: "<anonymous>"
            // Falls back to the type reference's own text when the resolved declaration has no
            // qualified name.
            val type = p.type.resolve().declaration.qualifiedName?.asString() ?: p.type.toString()
            val default = if (p.hasDefault) " = …" else ""
            "$name: $type$default"
        }
    }

    private fun findAnnotation(
        annotated: KSAnnotated,
        fqName: String,
    ): KSAnnotation? = annotated.annotations.firstOrNull { ann ->
        val decl = ann.annotationType.resolve().declaration
        decl.qualifiedName?.asString() == fqName
    }

    private companion object {
        const val FQ_LANMEREL_ENTRY_POINT: String = "dev.lanmerel.annotations.LanmerelEntryPoint"
        const val FQ_LANMEREL_COMPOSABLE: String = "dev.lanmerel.annotations.LanmerelComposable"
        const val FQ_MODIFIER: String = "androidx.compose.ui.Modifier"
    }
}
