package dev.lanmerel.ksp.entrypoint

import com.google.devtools.ksp.processing.CodeGenerator
import com.google.devtools.ksp.processing.Dependencies
import com.google.devtools.ksp.processing.KSPLogger
import com.google.devtools.ksp.processing.Resolver
import com.google.devtools.ksp.processing.SymbolProcessor
import com.google.devtools.ksp.symbol.KSAnnotated
import com.google.devtools.ksp.symbol.KSFile
import com.squareup.kotlinpoet.FileSpec
import java.io.OutputStreamWriter

private const val OPTION_PACKAGE_NAME = "lanmerel.entryPointPackageName"
private const val DEFAULT_PACKAGE = "dev.lanmerel.runtime.generated"

/**
 * Codegen processor for `@LanmerelEntryPoint`. Every compilation that
 * contains at least one `@LanmerelEntryPoint` declaration emits two files:
 *
 * 1. `<package>.GeneratedLanmerelEntryPointModule` — Kotlin source produced
 *    by [EntryPointCodegen] that registers every discovered function.
 *
 * 2. `META-INF/services/dev.lanmerel.runtime.compose.LanmerelEntryPointModule`
 *    — service-loader sidecar naming the generated module.
 *
 * The default package is the package of the first discovered function.
 * Hosts can override via the global KSP option
 * `lanmerel.entryPointPackageName=com.example.foo`.
 */
public class LanmerelEntryPointCodegenProcessor(
    private val codeGenerator: CodeGenerator,
    private val logger: KSPLogger,
    private val options: Map<String, String>,
) : SymbolProcessor {

    /**
     * Set on the first round only. The generated files have fixed names, and a second
     * `createNewFile` for the same path would fail in later rounds.
     */
    private var emitted = false

    override fun process(resolver: Resolver): List<KSAnnotated> {
        // Entry points that only appear in later rounds are never scanned. If round one finds
        // none, nothing is ever emitted.
        if (emitted) return emptyList()
        emitted = true

        val scan = EntryPointScanner(resolver).scan()

        // Every diagnostic, including DuplicateSimpleName, is reported
        // as a compile error so an aliased registry can't ship.
        scan.diagnostics.forEach { diagnostic ->
            logger.error(diagnostic.formattedMessage, diagnostic.node)
        }

        // Diagnostics are already logged above, so scan errors still fail the build when nothing
        // valid was discovered.
        if (scan.discovered.isEmpty()) {
            logger.info(
                "LanmerelEntryPointCodegen: no @LanmerelEntryPoint declarations " +
                    "in this module; no LanmerelEntryPointModule will be generated.",
            )
            return emptyList()
        }

        val modulePackage = resolveModulePackage(scan.discovered)

        val fileSpec = EntryPointCodegen.emit(
            modulePackage = modulePackage,
            entries = scan.discovered,
        )

        emitKotlinSource(modulePackage, fileSpec, scan.discovered)
        emitServicesFile(modulePackage, scan.discovered)
        logger.info(
            "LanmerelEntryPointCodegen: emitted ${scan.discovered.size} " +
                "entry-point registration(s) into " +
                "'$modulePackage.${EntryPointCodegen.GENERATED_CLASS_NAME}'.",
        )

        // Nothing is deferred to later rounds because every symbol is handled or reported now.
        return emptyList()
    }

    /**
     * Resolves the package under which the generated module will live.
     * Order of preference:
     *
     *  1. The `lanmerel.entryPointPackageName` KSP option (host override).
     *  2. The package of the first discovered entry.
     *  3. Default `dev.lanmerel.runtime.generated`.
     */
    private fun resolveModulePackage(entries: List<DiscoveredEntryPoint>): String {
        // A blank or whitespace-only option is ignored and falls through to the entry's package.
        options[OPTION_PACKAGE_NAME]?.takeIf { it.isNotBlank() }?.let { return it }

        // Use the first entry's package.
        val pkg = entries.first().qualifiedName
            .substringBeforeLast('.', missingDelimiterValue = "")
        if (pkg.isNotEmpty()) return pkg

        return DEFAULT_PACKAGE
    }

    private fun emitKotlinSource(
        modulePackage: String,
        fileSpec: FileSpec,
        entries: List<DiscoveredEntryPoint>,
    ) {
        // Aggregating, because the output lists every entry. Any change to an annotated file must
        // regenerate it. `distinct` collapses several entries from one file. Declarations without
        // a source file add no dependency.
        val sourceFiles = entries.mapNotNull { it.declaration.containingFile }.distinct().toTypedArray()
        codeGenerator.createNewFile(
            dependencies = Dependencies(aggregating = true, *sourceFiles),
            packageName = modulePackage,
            fileName = EntryPointCodegen.GENERATED_CLASS_NAME,
            extensionName = "kt",
        ).use { os ->
            OutputStreamWriter(os, Charsets.UTF_8).use { writer ->
                fileSpec.writeTo(writer)
            }
        }
    }

    private fun emitServicesFile(
        modulePackage: String,
        entries: List<DiscoveredEntryPoint>,
    ) {
        val sourceFiles = entries.mapNotNull { it.declaration.containingFile }.distinct().toTypedArray()
        // The empty extension keeps the path exactly as written. The file must be named after the
        // interface's fully qualified name for service loading to find it.
        codeGenerator.createNewFileByPath(
            dependencies = Dependencies(aggregating = true, *sourceFiles),
            path = EntryPointCodegen.SERVICES_RESOURCE_PATH,
            extensionName = "",
        ).use { os ->
            os.write(
                EntryPointCodegen.servicesFileContent(modulePackage).toByteArray(Charsets.UTF_8),
            )
        }
    }
}
