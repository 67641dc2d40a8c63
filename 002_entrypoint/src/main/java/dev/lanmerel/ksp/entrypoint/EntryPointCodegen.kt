package dev.lanmerel.ksp.entrypoint

import com.squareup.kotlinpoet.AnnotationSpec
import com.squareup.kotlinpoet.ClassName
import com.squareup.kotlinpoet.CodeBlock
import com.squareup.kotlinpoet.FileSpec
import com.squareup.kotlinpoet.FunSpec
import com.squareup.kotlinpoet.KModifier
import com.squareup.kotlinpoet.MemberName
import com.squareup.kotlinpoet.ParameterizedTypeName.Companion.parameterizedBy
import com.squareup.kotlinpoet.TypeSpec

/**
 * Emits
 *  - `${modulePackage}.GeneratedLanmerelEntryPointModule` — the
 *    [`LanmerelEntryPointModule`][dev.lanmerel.runtime.compose.LanmerelEntryPointModule]
 *    implementation.
 *  - the content of
 *    `META-INF/services/dev.lanmerel.runtime.compose.LanmerelEntryPointModule`
 *    — the JVM `ServiceLoader` resource pointing at the emitted class.
 *
 * The emitted file references exactly the annotated functions passed
 * in for this invocation. The emitted [entryPoints] body returns a
 * [Map] built from references to those functions.
 */
internal object EntryPointCodegen {

    /** Path to the META-INF/services resource. */
    const val SERVICES_RESOURCE_PATH =
        "META-INF/services/dev.lanmerel.runtime.compose.LanmerelEntryPointModule"

    /** Simple name of the single emitted class within every module. */
    const val GENERATED_CLASS_NAME = "GeneratedLanmerelEntryPointModule"

    private val LANMEREL_ENTRY_POINT_MODULE = ClassName(
        "dev.lanmerel.runtime.compose",
        "LanmerelEntryPointModule",
    )
    private val ENTRY_POINT = ClassName("dev.lanmerel.runtime.compose", "EntryPoint")
    private val ENTRY_POINT_FACTORY = MemberName("dev.lanmerel.runtime.compose", "entryPoint")
    private val MODIFIER = ClassName("androidx.compose.ui", "Modifier")
    private val LANMEREL_INTERNAL_API = ClassName("dev.lanmerel.annotations", "LanmerelInternalApi")
    private val SUPPRESS = ClassName("kotlin", "Suppress")
    private val OPT_IN = ClassName("kotlin", "OptIn")

    fun emittedClassName(modulePackage: String): ClassName = ClassName(modulePackage, GENERATED_CLASS_NAME)

    /**
     * Build the single-class [FileSpec]. The class returns a map binding
     * `simpleName → EntryPoint(qualifiedName, invoker)` for every entry
     * in [entries].
     */
    fun emit(
        modulePackage: String,
        entries: List<DiscoveredEntryPoint>,
    ): FileSpec {
        return FileSpec.builder(modulePackage, GENERATED_CLASS_NAME)
            .indent("    ")
            .addFileComment(FILE_HEADER)
            .addAnnotation(
                AnnotationSpec.builder(SUPPRESS)
                    .addMember("%S", "RedundantVisibilityModifier")
                    .addMember("%S", "MaxLineLength")
                    .addMember("%S", "ktlint")
                    .useSiteTarget(AnnotationSpec.UseSiteTarget.FILE)
                    .build(),
            )
            // @OptIn(LanmerelInternalApi::class) on the file — applies to
            // every declaration in this file.
            .addAnnotation(
                AnnotationSpec.builder(OPT_IN)
                    .addMember("%T::class", LANMEREL_INTERNAL_API)
                    .useSiteTarget(AnnotationSpec.UseSiteTarget.FILE)
                    .build(),
            )
            .addType(
                TypeSpec.classBuilder(GENERATED_CLASS_NAME)
                    .addModifiers(KModifier.INTERNAL)
                    .addSuperinterface(LANMEREL_ENTRY_POINT_MODULE)
                    .addKdoc(
                        CodeBlock.of(
                            "Auto-generated LanmerelEntryPointModule for module package `%L`.\n\n" +
                                "Discovered by `dev.lanmerel.vm:lanmerel-ksp-entrypoint-codegen` at compile time. " +
                                "Registered via the META-INF/services resource emitted alongside this file. " +
                                "Do not reference directly from consumer code — use the auto-fallback " +
                                "`LanmerelScreen(entryPoint = …)` overload instead.\n",
                            modulePackage,
                        ),
                    )
                    .addFunction(buildEntryPointsFunction(entries))
                    .build(),
            )
            .build()
    }

    private fun buildEntryPointsFunction(entries: List<DiscoveredEntryPoint>): FunSpec {
        val mapType = ClassName("kotlin.collections", "Map").parameterizedBy(
            ClassName("kotlin", "String"),
            ENTRY_POINT,
        )
        val builder = FunSpec.builder("entryPoints")
            .addModifiers(KModifier.OVERRIDE)
            .returns(mapType)
        if (entries.isEmpty()) {
            builder.addStatement("return emptyMap()")
            return builder.build()
        }
        val body = CodeBlock.builder().add("return mapOf(\n").indent()
        for (entry in entries) {
            // The function's own package, not a guess from letter case; a member keeps its object.
            val pkg = entry.declaration.packageName.asString()
            val owner = entry.qualifiedName.removePrefix("$pkg.").split('.').dropLast(1)
            val targetFn = if (owner.isEmpty()) MemberName(pkg, entry.simpleName) else MemberName(ClassName(pkg, owner), entry.simpleName)
            body.add("%S to %M(\n", entry.simpleName, ENTRY_POINT_FACTORY)
            body.indent()
            body.add("qualifiedName = %S,\n", entry.qualifiedName)
            body.add(
                "invoker = { modifier: %T -> %M(modifier = modifier) },\n",
                MODIFIER,
                targetFn,
            )
            body.unindent()
            body.add("),\n")
        }
        body.unindent().add(")\n")
        builder.addCode(body.build())
        return builder.build()
    }

    /**
     * `META-INF/services` content: the fully-qualified class name of the
     * generated [LanmerelEntryPointModule] implementation, on one line.
     */
    fun servicesFileContent(modulePackage: String): String = "$modulePackage.$GENERATED_CLASS_NAME\n"

    private const val FILE_HEADER = """Auto-generated by dev.lanmerel.vm:lanmerel-ksp-entrypoint-codegen — DO NOT EDIT.
Regenerated on every KSP run from the @LanmerelEntryPoint @LanmerelComposable
declarations in the enclosing Gradle module."""
}
