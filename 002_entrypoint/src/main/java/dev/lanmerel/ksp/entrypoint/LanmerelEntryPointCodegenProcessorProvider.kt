package dev.lanmerel.ksp.entrypoint

import com.google.devtools.ksp.processing.SymbolProcessor
import com.google.devtools.ksp.processing.SymbolProcessorEnvironment
import com.google.devtools.ksp.processing.SymbolProcessorProvider

/**
 * KSP provider for [LanmerelEntryPointCodegenProcessor].
 */
public class LanmerelEntryPointCodegenProcessorProvider : SymbolProcessorProvider {
    /**
     * The full KSP option map is passed through, so `lanmerel.entryPointPackageName` reaches the
     * processor unchanged.
     */
    override fun create(environment: SymbolProcessorEnvironment): SymbolProcessor =
        LanmerelEntryPointCodegenProcessor(
            codeGenerator = environment.codeGenerator,
            logger = environment.logger,
            options = environment.options,
        )
}
