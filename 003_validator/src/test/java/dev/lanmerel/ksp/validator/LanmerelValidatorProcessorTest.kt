/*
 * Exercises the symbol processors found on the class path by writing each test's Kotlin body into
 * one source file, running KSP in process with the given options, and asserting on the logged
 * errors and warnings. Messages are grouped by the qualified name of the declaration they point
 * at, and capability registries are temporary JSON files built from id lists.
 */
package dev.lanmerel.ksp.validator

import dev.lanmerel.ksp.testsupport.KspResult
import dev.lanmerel.ksp.testsupport.runKsp
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.File

class LanmerelValidatorProcessorTest {

    private fun registry(json: String): String =
        File.createTempFile("lanmerel-capabilities", ".json").apply { writeText(json) }.path

    /**
     * Ids print in decimal, so registryOf(0x4001) yields {"capabilities": [{"id": 16385, "fqName":
     * "app.Ids.C16385"}]}.
     */
    private fun registryOf(vararg ids: Int): String =
        registry("""{"capabilities": [${ids.joinToString { """{"id": $it, "fqName": "app.Ids.C$it"}""" }}]}""")

    /**
     * The fixed header lets bodies use bare annotation names and puts every declaration under
     * "app.", which the expected keys rely on.
     */
    private fun validate(body: String, options: Map<String, String> = emptyMap()): KspResult =
        runKsp(mapOf("App.kt" to "package app\nimport dev.lanmerel.annotations.*\n$body"), options)

    /**
     * The function name doubles as the stub name, so each stub's errors are keyed "app.<name>".
     */
    private fun stubs(vararg stubs: Pair<Int, String>): String =
        stubs.joinToString("\n") { (id, name) -> "@LanmerelCapabilityStub(id = $id, name = \"$name\") fun $name() {}" }

    /** Error texts by the declaration they point at. */
    private fun KspResult.errorsAt(): Map<String?, List<String>> = errors().groupBy({ it.at }, { it.text })

    @Test
    fun `reports each misuse at its declaration`() {
        val result = validate(
            stubs(0x4001 to "share", 0x4001 to "shareAgain", 0x4002 to "missing", 0x10 to "low") + """

            @LanmerelEntryPoint fun Screen() {}
            @LanmerelViewModel interface HomeModel
            """.trimIndent(),
            mapOf("lanmerel.capabilityRegistryPath" to registryOf(0x4001)),
        )

        val errors = result.errorsAt()
        // 'share' is absent: it is the first declaration of 0x4001 and the registry lists it,
        // while 'Screen' fails for lacking the entry-point shape.
        assertEquals(setOf("app.shareAgain", "app.missing", "app.low", "app.Screen", "app.HomeModel"), errors.keys)
        assertTrue(errors.getValue("app.shareAgain").single().contains("id 0x4001 is declared twice ('share' and 'shareAgain')"))
        assertTrue(errors.getValue("app.missing").single().contains("Capability 'missing' (id=0x4002) is not registered"))
        // 0x10 is neither registered nor inside the default range, so it draws two separate
        // errors.
        assertEquals(2, errors.getValue("app.low").size)
        assertTrue(errors.getValue("app.low").any { it.contains("has id 0x0010 outside the app-specific range") })
        assertTrue(errors.getValue("app.Screen").single().contains("@LanmerelEntryPoint is misused on function 'app.Screen'"))
        assertTrue(errors.getValue("app.HomeModel").single().contains("@LanmerelViewModel is misused on interface 'app.HomeModel'"))
    }

    @Test
    fun `the id range is inclusive, set by the two options, and widened by the registry`() {
        val defaults = validate(
            stubs(16384 to "first", 32767 to "last", 16383 to "below", 40000 to "wrapped", 0x10 to "known"),
            mapOf("lanmerel.capabilityRegistryPath" to registryOf(16384, 32767, 0x10)),
        )
        // Both ends (16384 and 32767) pass; 0x10 passes only because the registry lists it, while
        // 40000 is neither in range nor registered.
        assertEquals(setOf("app.below", "app.wrapped"), defaults.errorsAt().keys)

        // With no registry path given, no stub is reported as unregistered, so only the 256..511
        // range decides here.
        val custom = validate(
            stubs(0x100 to "first", 0x1FF to "last", 0x200 to "above", 0x4000 to "app"),
            mapOf("lanmerel.appSpecificIdRangeStart" to "256", "lanmerel.appSpecificIdRangeEnd" to "511"),
        )
        // 0x4000 lies in the default range, yet fails once the two options replace it.
        assertEquals(setOf("app.above", "app.app"), custom.errorsAt().keys)
    }

    @Test
    fun `the same id under the same name is no duplicate, and every later name is compared with the first`() {
        val result = validate(
            stubs(0x4001 to "a", 0x4001 to "b", 0x4001 to "c") + """

            @LanmerelCapabilityStub(id = 0x4002, name = "d") fun d1() {}
            @LanmerelCapabilityStub(id = 0x4002, name = "d") fun d2() {}
            """.trimIndent(),
        )
        val errors = result.errorsAt()
        // d1 and d2 share both id and name, so neither is flagged.
        assertEquals(setOf("app.b", "app.c"), errors.keys)
        // 'c' is reported against 'a', the first holder of 0x4001, not against 'b'.
        assertTrue(errors.getValue("app.c").single().contains("('a' and 'c')"))
    }

    @Test
    fun `a registry that can't be read is an error and the other checks still run`() {
        val result = validate(stubs(0x10 to "low"), mapOf("lanmerel.capabilityRegistryPath" to "/no/such/registry.json"))
        // The load failure points at no declaration, so its at is null.
        assertTrue(result.errors().any { it.at == null && it.text.contains("/no/such/registry.json") })
        // Only the range error remains, since no registry was loaded to report 'low' as
        // unregistered.
        assertTrue(result.errorsAt().getValue("app.low").single().contains("outside the app-specific range"))

        val bad = registry("""{"capabilities": [{"id": "x"}]}""")
        // A string where an int id is expected makes the loader throw, and the message carries the
        // file path.
        val e = assertThrows<CapabilityRegistryLoadException> { CapabilityRegistryLoader.load(bad) }
        assertTrue(e.message!!.contains(bad))
    }

    @Test
    fun `a view model must be a concrete class`() {
        val result = validate(
            """
            @LanmerelViewModel object Single
            @LanmerelViewModel abstract class Base
            @LanmerelViewModel sealed class State
            @LanmerelViewModel enum class Mode { A }
            @LanmerelViewModel class Concrete
            @LanmerelViewModel open class Open
            """.trimIndent(),
        )
        val errors = result.errorsAt()
        // Open and plain classes pass; objects, abstract, sealed and enum classes are each
        // rejected.
        assertEquals(setOf("app.Single", "app.Base", "app.State", "app.Mode"), errors.keys)
        assertTrue(errors.getValue("app.Base").single().contains("Expected: a concrete (non-abstract) class."))
        assertTrue(errors.getValue("app.State").single().contains("Expected: a concrete (non-sealed) class."))
    }

    @Test
    fun `a missing adapter catalog is a warning at the first composable, unless the option names a file`() {
        val source = "@LanmerelComposable fun Card() {}"
        // Only one warning is expected, and it is attached to the composable declaration.
        val warning = validate(source).warnings().single()
        assertEquals("app.Card", warning.at)
        assertTrue(warning.text.contains("no Compose adapter catalog"))

        val catalog = File.createTempFile("adapter-catalog", ".bin").path
        val present = validate(source, mapOf("lanmerel.composeAdapterCatalogPath" to catalog))
        // A freshly created file at the option's path is enough to silence the warning.
        assertEquals(emptyList<Any>(), present.warnings() + present.errors())
    }
}
