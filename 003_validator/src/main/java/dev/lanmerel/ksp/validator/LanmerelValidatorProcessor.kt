package dev.lanmerel.ksp.validator

import com.google.devtools.ksp.processing.KSPLogger
import com.google.devtools.ksp.processing.Resolver
import com.google.devtools.ksp.processing.SymbolProcessor
import com.google.devtools.ksp.symbol.ClassKind
import com.google.devtools.ksp.symbol.KSAnnotated
import com.google.devtools.ksp.symbol.KSAnnotation
import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSFunctionDeclaration
import com.google.devtools.ksp.symbol.Modifier
import java.io.File

/**
 * Validates Lanmerel annotation usage in a single KSP round and reports problems through the logger.
 * It generates no files.
 */
class LanmerelValidatorProcessor(
    private val logger: KSPLogger,
    private val options: Map<String, String>,
) : SymbolProcessor {

    /**
     * Set before any validation runs, so every later round, including one after a failed pass,
     * returns at once.
     */
    private var validated = false

    override fun process(resolver: Resolver): List<KSAnnotated> {
        // We only do the work once; later rounds return immediately so the
        // same diagnostics are not reported twice.
        if (validated) return emptyList()
        validated = true

        val registry = loadRegistry()
        // A missing, non-numeric or out-of-Short value such as "40000" falls back to the default.
        // If start is above end, the range is empty and only the registry can accept an id.
        val idRangeStart = options[OPTION_ID_RANGE_START]?.toShortOrNull() ?: DEFAULT_APP_ID_START
        val idRangeEnd = options[OPTION_ID_RANGE_END]?.toShortOrNull() ?: DEFAULT_APP_ID_END

        validateCapabilityStubs(resolver, registry, idRangeStart, idRangeEnd)
        validateEntryPoints(resolver)
        validateViewModels(resolver)
        validateAdapterCatalogPresence(resolver)

        // We never defer symbols to the next round; the validator is one-shot.
        return emptyList()
    }

    private fun validateCapabilityStubs(
        resolver: Resolver,
        registry: LoadedCapabilityRegistry?,
        idRangeStart: Short,
        idRangeEnd: Short,
    ) {
        // Shared by every stub in the round. It keeps the first name seen for each id.
        val seenIds = LinkedHashMap<Short, String>()
        resolver.getSymbolsWithAnnotation(FQ_LANMEREL_CAPABILITY_STUB)
            .filterIsInstance<KSFunctionDeclaration>()
            .forEach { fn -> validateOneCapabilityStub(fn, registry, idRangeStart, idRangeEnd, seenIds) }
    }

    private fun validateOneCapabilityStub(
        fn: KSFunctionDeclaration,
        registry: LoadedCapabilityRegistry?,
        idRangeStart: Short,
        idRangeEnd: Short,
        seenIds: MutableMap<Short, String>,
    ) {
        // A stub whose annotation lacks a readable id or name is skipped without any diagnostic.
        val parsed = parseCapabilityStubArgs(fn) ?: return
        // The three checks run independently, so one stub can get a range, a duplicate and an
        // unregistered error together.
        checkIdRange(parsed, idRangeStart, idRangeEnd, registry, fn)
        checkDuplicateId(parsed, seenIds, fn)
        checkRegistered(parsed, registry, fn)
    }

    private fun checkIdRange(
        parsed: ParsedStub,
        rangeStart: Short,
        rangeEnd: Short,
        registry: LoadedCapabilityRegistry?,
        fn: KSFunctionDeclaration,
    ) {
        // Both bounds are inclusive. With the defaults, 16384 and 32767 both pass.
        if (parsed.id in rangeStart..rangeEnd) return
        // Ids outside the app-specific range are tolerated only if the
        // registry knows about them.
        val matchesReserved = registry?.hasId(parsed.id) == true
        if (!matchesReserved) {
            report(LanmerelValidatorError.InvalidCapabilityIdRange(parsed.name, parsed.id, fn))
        }
    }

    private fun checkDuplicateId(
        parsed: ParsedStub,
        seenIds: MutableMap<Short, String>,
        fn: KSFunctionDeclaration,
    ) {
        val previous = seenIds[parsed.id]
        when {
            // Later stubs are compared only against this first name. Stubs A, B and C on one id
            // report A/B and A/C.
            previous == null -> seenIds[parsed.id] = parsed.name
            previous != parsed.name -> report(
                LanmerelValidatorError.DuplicateCapabilityId(
                    capabilityId = parsed.id, firstName = previous, duplicateName = parsed.name, node = fn,
                )
            )
            // same name is fine
        }
    }

    private fun checkRegistered(
        parsed: ParsedStub,
        registry: LoadedCapabilityRegistry?,
        fn: KSFunctionDeclaration,
    ) {
        // Without a registry, registration is not checked.
        if (registry == null) return
        if (!registry.hasId(parsed.id)) {
            report(LanmerelValidatorError.UnregisteredCapability(parsed.name, parsed.id, fn))
        }
    }

    private fun parseCapabilityStubArgs(fn: KSFunctionDeclaration): ParsedStub? {
        val ann = fn.findAnnotation(FQ_LANMEREL_CAPABILITY_STUB) ?: return null
        val idInt = ann.argumentValue<Int>("id") ?: return null
        val name = ann.argumentValue<String>("name") ?: return null
        // The Int is narrowed to Short, so 65541 becomes 5 and 40000 becomes -25536. Range and
        // duplicate checks see the narrowed value.
        return ParsedStub(id = idInt.toShort(), name = name)
    }

    private fun validateEntryPoints(resolver: Resolver) {
        // Report an error when an entry point doesn't also carry the
        // `@LanmerelComposable` marker.
        resolver.getSymbolsWithAnnotation(FQ_LANMEREL_ENTRY_POINT)
            .filterIsInstance<KSFunctionDeclaration>()
            .filter { it.findAnnotation(FQ_LANMEREL_COMPOSABLE) == null }
            .forEach { fn ->
                report(
                    LanmerelValidatorError.MisusedAnnotation(
                        annotationName = "LanmerelEntryPoint",
                        elementDescription = "function '${fn.qualifiedName?.asString() ?: fn.simpleName.asString()}'",
                        expectedTarget = "a function also annotated with @LanmerelComposable",
                        node = fn,
                    )
                )
            }
    }

    private fun validateViewModels(resolver: Resolver) {
        // Each `@LanmerelViewModel` target must be a concrete, instantiable class.
        resolver.getSymbolsWithAnnotation(FQ_LANMEREL_VIEW_MODEL)
            .filterIsInstance<KSClassDeclaration>()
            .forEach(::reportViewModelMisuseIfAny)
    }

    private fun reportViewModelMisuseIfAny(cls: KSClassDeclaration) {
        val problem = describeViewModelMisuse(cls) ?: return
        report(
            LanmerelValidatorError.MisusedAnnotation(
                annotationName = "LanmerelViewModel",
                elementDescription = "${cls.classKind.name.lowercase()} '${cls.qualifiedName?.asString()}'",
                expectedTarget = problem,
                node = cls,
            )
        )
    }

    private fun describeViewModelMisuse(cls: KSClassDeclaration): String? {
        // Only ClassKind.CLASS passes. Interfaces, objects, enum classes and annotation classes
        // are rejected here before the modifier checks.
        if (cls.classKind != ClassKind.CLASS) {
            return "a concrete class (not interface, object, enum, or annotation class)"
        }
        if (Modifier.ABSTRACT in cls.modifiers) {
            return "a concrete (non-abstract) class"
        }
        if (Modifier.SEALED in cls.modifiers) {
            return "a concrete (non-sealed) class"
        }
        return null
    }

    private fun validateAdapterCatalogPresence(resolver: Resolver) {
        // When the adapter catalog file is not configured or missing, warn
        // on the first @LanmerelComposable found in the project.
        val catalogPath = options[OPTION_COMPOSE_ADAPTER_CATALOG]
        // A configured path that does not exist is treated the same as an unset option.
        val pathExists = catalogPath != null && File(catalogPath).exists()
        if (pathExists) return

        // Pick the first composable annotation usage as the diagnostic anchor.
        val firstComposable = resolver
            .getSymbolsWithAnnotation(FQ_LANMEREL_COMPOSABLE)
            .filterIsInstance<KSFunctionDeclaration>()
            .firstOrNull() ?: return
        val fqName = firstComposable.qualifiedName?.asString() ?: firstComposable.simpleName.asString()
        val error = LanmerelValidatorError.MissingAdapterCatalog(
            lanmerelComposableFqName = fqName,
            node = firstComposable,
        )
        // Logged as a warning, so a missing catalog does not fail the build.
        logger.warn(error.formattedMessage, error.node)
    }

    private fun loadRegistry(): LoadedCapabilityRegistry? {
        val path = options[OPTION_REGISTRY_PATH]
        if (path == null) {
            // No registry configured — log at INFO so the developer knows id
            // collision validation is disabled, but don't fail the build.
            logger.info(
                "LanmerelValidator: '$OPTION_REGISTRY_PATH' KSP option not set. " +
                    "Capability stub ids will not be validated against a registry. " +
                    "Configure via `ksp { arg(\"$OPTION_REGISTRY_PATH\", \"\${'\$'}{...}/lanmerel-capabilities.json\") }`."
            )
            return null
        }
        return try {
            // A load failure logs an error but validation still runs with a null registry.
            // Out-of-range ids are then reported too.
            CapabilityRegistryLoader.load(path)
        } catch (e: CapabilityRegistryLoadException) {
            logger.error("LanmerelValidator: ${e.message}")
            null
        }
    }

    private fun report(error: LanmerelValidatorError) {
        // Logging at error level makes KSP fail the build after processing.
        logger.error(error.formattedMessage, error.node)
    }

    /**
     * Matches by resolved fully-qualified name. Returns the first match, or null.
     */
    private fun KSAnnotated.findAnnotation(fqName: String): KSAnnotation? =
        annotations.firstOrNull { it.annotationType.resolve().declaration.qualifiedName?.asString() == fqName }

    @Suppress("UNCHECKED_CAST")
    private fun <T> KSAnnotation.argumentValue(name: String): T? =
        arguments.firstOrNull { it.name?.asString() == name }?.value as? T

    private data class ParsedStub(val id: Short, val name: String)
}

/** KSP option keys consumed by the validator. */
private const val OPTION_REGISTRY_PATH = "lanmerel.capabilityRegistryPath"
private const val OPTION_COMPOSE_ADAPTER_CATALOG = "lanmerel.composeAdapterCatalogPath"

/**
 * KSP options for overriding the app-specific id range (both bounds inclusive).
 * Ids outside this range that the registry doesn't know result in an
 * invalid-id-range error.
 */
private const val OPTION_ID_RANGE_START = "lanmerel.appSpecificIdRangeStart"
private const val OPTION_ID_RANGE_END = "lanmerel.appSpecificIdRangeEnd"

/**
 * Fully-qualified names the validator looks up via KSP's
 * [Resolver.getSymbolsWithAnnotation].
 */
private const val FQ_LANMEREL_CAPABILITY_STUB = "dev.lanmerel.annotations.LanmerelCapabilityStub"

private const val FQ_LANMEREL_COMPOSABLE = "dev.lanmerel.annotations.LanmerelComposable"
private const val FQ_LANMEREL_ENTRY_POINT = "dev.lanmerel.annotations.LanmerelEntryPoint"
private const val FQ_LANMEREL_VIEW_MODEL = "dev.lanmerel.annotations.LanmerelViewModel"

/** Default app-specific id range used when no KSP option overrides it. */
private const val DEFAULT_APP_ID_START: Short = 16384
private const val DEFAULT_APP_ID_END: Short = 32767
