package dev.lanmerel.ksp.testsupport

import com.google.devtools.ksp.impl.KotlinSymbolProcessing
import com.google.devtools.ksp.processing.KSPJvmConfig
import com.google.devtools.ksp.processing.KSPLogger
import com.google.devtools.ksp.processing.SymbolProcessorProvider
import com.google.devtools.ksp.symbol.KSDeclaration
import com.google.devtools.ksp.symbol.KSNode
import dev.lanmerel.annotations.LanmerelEntryPoint
import java.io.File
import java.nio.file.Files
import java.util.ServiceLoader

/** A message that KSP's logger received; [at] is the qualified name of the declaration it points at. */
data class KspMessage(val level: String, val text: String, val at: String?)

/** What one KSP run left: its exit code, the logged messages and the output folder. */
class KspResult(val exitCode: KotlinSymbolProcessing.ExitCode, val messages: List<KspMessage>, val outputDir: File) {
    fun errors(): List<KspMessage> = messages.filter { it.level == "error" }
    fun warnings(): List<KspMessage> = messages.filter { it.level == "warn" }

    /** The generated file whose path ends with [suffix], or null. */
    fun generated(suffix: String): File? = outputDir.walk().firstOrNull { it.isFile && it.path.endsWith(suffix) }
}

/** Stand-ins for the two Compose types the processors look up by name. */
val COMPOSE_SOURCES: Map<String, String> = mapOf(
    "Composable.kt" to "package androidx.compose.runtime\nannotation class Composable\n",
    "Modifier.kt" to "package androidx.compose.ui\ninterface Modifier { companion object : Modifier }\n",
)

/**
 * Runs KSP2 in process over [sources] (file name to Kotlin text) with the processor providers
 * that the class path registers, as KSP finds them, and the annotations and stdlib as libraries.
 */
fun runKsp(sources: Map<String, String>, options: Map<String, String> = emptyMap()): KspResult {
    val dir = Files.createTempDirectory("ksp-run").toFile()
    val srcDir = File(dir, "src").apply { mkdirs() }
    sources.forEach { (name, text) -> File(srcDir, name).writeText(text) }
    val out = File(dir, "out")
    val config = KSPJvmConfig.Builder().apply {
        moduleName = "test"
        sourceRoots = listOf(srcDir)
        libraries = listOf(LanmerelEntryPoint::class.java, Unit::class.java)
            .map { File(it.protectionDomain.codeSource.location.toURI()) }
        processorOptions = options
        jdkHome = File(System.getProperty("java.home"))
        jvmTarget = "17"
        languageVersion = "2.3"
        apiVersion = "2.3"
        projectBaseDir = dir
        outputBaseDir = out
        cachesDir = File(dir, "caches")
        classOutputDir = File(out, "classes")
        kotlinOutputDir = File(out, "kotlin")
        javaOutputDir = File(out, "java")
        resourceOutputDir = File(out, "resources")
    }.build()
    val logger = RecordingLogger()
    val providers = ServiceLoader.load(SymbolProcessorProvider::class.java).toList()
    val exitCode = KotlinSymbolProcessing(config, providers, logger).execute()
    return KspResult(exitCode, logger.messages, out)
}

private class RecordingLogger : KSPLogger {
    val messages = mutableListOf<KspMessage>()

    private fun add(level: String, text: String, symbol: KSNode?) {
        messages += KspMessage(level, text, (symbol as? KSDeclaration)?.qualifiedName?.asString())
    }

    override fun logging(message: String, symbol: KSNode?) = add("logging", message, symbol)
    override fun info(message: String, symbol: KSNode?) = add("info", message, symbol)
    override fun warn(message: String, symbol: KSNode?) = add("warn", message, symbol)
    override fun error(message: String, symbol: KSNode?) = add("error", message, symbol)
    override fun exception(e: Throwable) = add("error", e.stackTraceToString(), null)
}
