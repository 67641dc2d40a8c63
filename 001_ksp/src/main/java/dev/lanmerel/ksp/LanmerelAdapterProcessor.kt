package dev.lanmerel.ksp

import com.google.devtools.ksp.processing.CodeGenerator
import com.google.devtools.ksp.processing.Dependencies
import com.google.devtools.ksp.processing.KSPLogger
import com.google.devtools.ksp.processing.Resolver
import com.google.devtools.ksp.processing.SymbolProcessor
import com.google.devtools.ksp.symbol.KSAnnotated
import dev.lanmerel.adapters.catalog.AdapterCatalogCodec
import dev.lanmerel.adapters.catalog.ComposeAdapterCatalog
import dev.lanmerel.adapters.catalog.ScanRoots
import dev.lanmerel.adapters.catalog.ScanRootsParseException
import dev.lanmerel.adapters.catalog.ScanRootsParser
import dev.lanmerel.ksp.codegen.AdapterCodegen
import dev.lanmerel.ksp.codegen.ConstructorCodegen
import dev.lanmerel.ksp.ksp.KsCatalogBuilder
import java.io.File
import java.io.OutputStreamWriter

/**
 * KSP symbol processor that reads the scan-roots file named by the
 * [OPTION_SCAN_ROOTS] option, builds an adapter catalog from the
 * resolver and emits:
 *
 * - the generated `@Composable` adapter source ([AdapterCodegen]);
 * - the generated constructor-object adapter source ([ConstructorCodegen]);
 * - a binary catalog at `META-INF/lanmerel/adapter-catalog.bin`.
 */
public class LanmerelAdapterProcessor(
  private val codeGenerator: CodeGenerator,
  private val logger: KSPLogger,
  private val options: Map<String, String>,
) : SymbolProcessor {

  /**
   * KSP may call `process()` on several rounds; output is emitted
   * only on the first one.
   */
  private var emitted: Boolean = false

  override fun process(resolver: Resolver): List<KSAnnotated> {
    // The flag is set before any early return, so a missing option or unreadable file is reported
    // once and not again on later rounds. The same output files are also never requested twice in
    // one compilation.
    if (emitted) return emptyList()
    emitted = true

    // An unset option is only a warning, so modules without it still compile and simply get no
    // catalog or adapters.
    val scanRootsPath = options[OPTION_SCAN_ROOTS] ?: run {
      logger.warn(
        "LanmerelAdapterProcessor: KSP option '$OPTION_SCAN_ROOTS' is not set. " +
          "No catalog will be generated. Configure via " +
          "`ksp { arg(\"$OPTION_SCAN_ROOTS\", \"\${...}/adapter-scan-roots.txt\") }` " +
          "in the consuming module's build.gradle.kts.",
      )
      return emptyList()
    }

    // The parser has already logged the reason as an error, so nothing is emitted from a partial
    // or failed read.
    val scanRoots = readScanRoots(scanRootsPath) ?: return emptyList()

    val catalog = KsCatalogBuilder(resolver, logger).build(scanRoots)

    // The package name is used only for the two Kotlin sources. The binary catalog always goes to
    // the fixed resource path.
    val packageName = options[OPTION_PACKAGE_NAME] ?: DEFAULT_PACKAGE_NAME
    // Emit the generated Kotlin adapter sources into KSP's output.
    emitAdapterSource(catalog, scanRoots, packageName)
    emitConstructorSource(catalog, scanRoots, packageName)
    emitBinaryCatalog(catalog)

    logger.info(
      "LanmerelAdapterProcessor: emitted ${catalog.composables.size} composable + " +
        "${catalog.constructors.size} constructor adapters into '$packageName'.",
    )
    // Returns no symbols, so nothing is deferred to a later round.
    return emptyList()
  }

  private fun readScanRoots(path: String): ScanRoots? {
    val file = File(path)
    // A set option that points at a missing file is an error, unlike an unset option, which only
    // warns.
    if (!file.exists()) {
      logger.error(
        "LanmerelAdapterProcessor: '$OPTION_SCAN_ROOTS' resolved to '$path' but the file " +
          "doesn't exist.",
      )
      return null
    }
    return try {
      // Only parse failures are caught and logged. I/O errors from reading the file propagate out
      // of process().
      ScanRootsParser.parse(file.readText(Charsets.UTF_8))
    } catch (e: ScanRootsParseException) {
      logger.error("LanmerelAdapterProcessor: $path: ${e.message}")
      null
    }
  }

  private fun emitAdapterSource(
    catalog: ComposeAdapterCatalog,
    scanRoots: ScanRoots,
    packageName: String,
  ) {
    val file = AdapterCodegen.emit(
      catalog,
      scanRoots.paramDefaults,
      scanRoots.paramTransforms,
      scanRoots.paramHonourDefaults,
      scanRoots.paramResolvers,
      packageName,
      ADAPTER_FILE_NAME,
    )
    // No originating source files are listed, so the output is not tied to any single input file.
    codeGenerator.createNewFile(
      dependencies = Dependencies(aggregating = false),
      packageName = packageName,
      fileName = ADAPTER_FILE_NAME,
      extensionName = "kt",
    ).use { out ->
      OutputStreamWriter(out, Charsets.UTF_8).use { w -> file.writeTo(w) }
    }
  }

  private fun emitConstructorSource(
    catalog: ComposeAdapterCatalog,
    scanRoots: ScanRoots,
    packageName: String,
  ) {
    val file = ConstructorCodegen.emit(
      catalog,
      scanRoots.paramDefaults,
      packageName,
      CONSTRUCTOR_FILE_NAME,
    )
    codeGenerator.createNewFile(
      dependencies = Dependencies(aggregating = false),
      packageName = packageName,
      fileName = CONSTRUCTOR_FILE_NAME,
      extensionName = "kt",
    ).use { out ->
      OutputStreamWriter(out, Charsets.UTF_8).use { w -> file.writeTo(w) }
    }
  }

  /**
   * The encoded bytes are written raw, with no writer or charset, unlike the two Kotlin sources.
   */
  private fun emitBinaryCatalog(catalog: ComposeAdapterCatalog) {
    val bytes = AdapterCatalogCodec.encode(catalog)
    codeGenerator.createNewFileByPath(
      dependencies = Dependencies(aggregating = false),
      path = CATALOG_RESOURCE_PATH,
      extensionName = CATALOG_RESOURCE_EXTENSION,
    ).use { out ->
      out.write(bytes)
    }
  }

  private companion object {

    /** KSP option key for the scan-roots file path. */
    public const val OPTION_SCAN_ROOTS: String = "lanmerel.adapterScanRoots"

    /** Optional KSP option: override the synthesis package (default `dev.lanmerel.adapters.material3`). */
    public const val OPTION_PACKAGE_NAME: String = "lanmerel.adapterPackageName"

    /** Default synthesis package. */
    public const val DEFAULT_PACKAGE_NAME: String = "dev.lanmerel.adapters.material3"

    /** Generated file name in the synthesis package (without `.kt`). */
    public const val ADAPTER_FILE_NAME: String = "GeneratedAdapters"

    /** Generated constructor-object adapter file name (without `.kt`). */
    public const val CONSTRUCTOR_FILE_NAME: String = "GeneratedConstructorAdapters"

    /** Resource path of the binary catalog (without extension). */
    public const val CATALOG_RESOURCE_PATH: String = "META-INF/lanmerel/adapter-catalog"

    /** File extension for the resource (no leading dot). */
    public const val CATALOG_RESOURCE_EXTENSION: String = "bin"
  }
}
