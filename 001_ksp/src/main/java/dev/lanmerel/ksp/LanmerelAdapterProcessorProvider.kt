package dev.lanmerel.ksp

import com.google.devtools.ksp.processing.SymbolProcessor
import com.google.devtools.ksp.processing.SymbolProcessorEnvironment
import com.google.devtools.ksp.processing.SymbolProcessorProvider

/**
 * KSP service-discovery hook. Creates a [LanmerelAdapterProcessor] from the
 * environment's `CodeGenerator`, `KSPLogger`, and the user's
 * `ksp { arg("…", …) }` options.
 */
public class LanmerelAdapterProcessorProvider : SymbolProcessorProvider {

  /**
   * Each call returns a new processor with its own emitted flag; the provider keeps no state.
   */
  override fun create(environment: SymbolProcessorEnvironment): SymbolProcessor =
    LanmerelAdapterProcessor(
      codeGenerator = environment.codeGenerator,
      logger = environment.logger,
      options = environment.options,
    )
}
