package dev.lanmerel.ksp.validator

import com.google.devtools.ksp.processing.SymbolProcessor
import com.google.devtools.ksp.processing.SymbolProcessorEnvironment
import com.google.devtools.ksp.processing.SymbolProcessorProvider

/**
 * KSP entry point for the validator. KSP discovers this via
 * `META-INF/services/com.google.devtools.ksp.processing.SymbolProcessorProvider`.
 */
class LanmerelValidatorProcessorProvider : SymbolProcessorProvider {
    /**
     * Passes all KSP options through. The processor reads only the lanmerel.* keys.
     */
    override fun create(environment: SymbolProcessorEnvironment): SymbolProcessor =
        LanmerelValidatorProcessor(
            logger = environment.logger,
            options = environment.options,
        )
}
