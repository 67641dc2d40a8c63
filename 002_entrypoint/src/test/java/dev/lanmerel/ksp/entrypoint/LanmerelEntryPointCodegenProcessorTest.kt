/*
 * Runs the entry-point processor through KSP on generated screen sources. It checks the module
 * source it writes, the service-loader file that names that module, and the errors it logs for
 * misused annotations.
 */
package dev.lanmerel.ksp.entrypoint

import dev.lanmerel.ksp.testsupport.COMPOSE_SOURCES
import dev.lanmerel.ksp.testsupport.runKsp
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LanmerelEntryPointCodegenProcessorTest {

    /**
     * Builds a file with one composable whose annotations and params can be swapped. By default it
     * carries both markers and a single defaulted Modifier param, which is the shape the valid
     * cases use.
     */
    private fun screen(pkg: String, name: String, annotations: String = "@LanmerelComposable @LanmerelEntryPoint", params: String = "modifier: Modifier = Modifier") = """
        package $pkg
        import androidx.compose.runtime.Composable
        import androidx.compose.ui.Modifier
        import dev.lanmerel.annotations.*
        $annotations @Composable fun $name($params) {}
    """.trimIndent()

    @Test
    fun `registers each entry point in a generated module named by the services file`() {
        val result = runKsp(COMPOSE_SOURCES + mapOf(
            "Home.kt" to screen("com.app", "HomeScreen"),
            "Chat.kt" to screen("com.app.chat", "ChatScreen"),
            "Lower.kt" to screen("com.app.Feature", "lowerScreen"),
        ))

        assertEquals(emptyList<Any>(), result.errors())
        // With no package option the module lands in com.app, and the services file names that
        // class.
        val module = result.generated("com/app/GeneratedLanmerelEntryPointModule.kt")!!.readText()
        assertTrue(module.contains("class GeneratedLanmerelEntryPointModule : LanmerelEntryPointModule"))
        // Each entry is keyed by simple name and keeps the FQ name. It wraps the call in an
        // invoker that passes modifier by name.
        for ((simple, fq) in listOf("HomeScreen" to "com.app.HomeScreen", "ChatScreen" to "com.app.chat.ChatScreen", "lowerScreen" to "com.app.Feature.lowerScreen")) {
            assertTrue(module.contains("\"$simple\" to entryPoint(\n"), module)
            assertTrue(module.contains("qualifiedName = \"$fq\""), module)
            assertTrue(module.contains("invoker = { modifier: Modifier -> $simple(modifier = modifier) }"), module)
        }
        // lowerScreen sits in a package with a capitalised segment and is still imported by its
        // full path.
        assertTrue(module.contains("import com.app.Feature.lowerScreen"), module)
        val services = result.generated("META-INF/services/dev.lanmerel.runtime.compose.LanmerelEntryPointModule")!!
        assertEquals("com.app.GeneratedLanmerelEntryPointModule\n", services.readText())
    }

    @Test
    fun `logs each misuse as an error at its function and leaves it out`() {
        val result = runKsp(COMPOSE_SOURCES + mapOf(
            "Good.kt" to screen("com.app", "Good"),
            "NoMarker.kt" to screen("com.app", "NoMarker", annotations = "@LanmerelEntryPoint"),
            "NoDefault.kt" to screen("com.app", "NoDefault", params = "modifier: Modifier"),
            "TwoParams.kt" to screen("com.app", "TwoParams", params = "modifier: Modifier = Modifier, id: Int"),
            "DupA.kt" to screen("com.a", "Dup"),
            "DupB.kt" to screen("com.b", "Dup"),
        ))

        // Errors are keyed by where they were reported, which is the function's FQ name.
        val errors = result.errors().associate { it.at to it.text }
        assertTrue(errors.getValue("com.app.NoMarker").contains("is missing the @LanmerelComposable annotation"))
        assertTrue(errors.getValue("com.app.NoDefault").contains("has signature '(modifier: androidx.compose.ui.Modifier)'"))
        // A param with a default shows as '= …' in the reported signature.
        assertTrue(errors.getValue("com.app.TwoParams").contains("has signature '(modifier: androidx.compose.ui.Modifier = …, id: kotlin.Int)'"))
        // Only one of the two Dup functions is reported, and either one may be, so the test
        // accepts both.
        val duplicate = errors.keys.single { it == "com.a.Dup" || it == "com.b.Dup" }
        assertTrue(errors.getValue(duplicate).contains("share the simple name 'Dup'"))
        // There are four errors, because Good and the unreported Dup add none.
        assertEquals(4, errors.size)

        // The module is still written and holds the valid entry point.
        val module = result.generated("GeneratedLanmerelEntryPointModule.kt")!!.readText()
        assertTrue(module.contains("\"Good\" to entryPoint("))
        listOf("NoMarker", "NoDefault", "TwoParams").forEach { assertTrue(!module.contains("\"$it\""), it) }
    }

    @Test
    fun `the package option moves the generated module`() {
        // lanmerel.entryPointPackageName moves the module and the services line together.
        val result = runKsp(
            COMPOSE_SOURCES + mapOf("Home.kt" to screen("com.app", "HomeScreen")),
            mapOf("lanmerel.entryPointPackageName" to "com.host.entry"),
        )

        assertNotNull(result.generated("com/host/entry/GeneratedLanmerelEntryPointModule.kt"))
        assertNull(result.generated("com/app/GeneratedLanmerelEntryPointModule.kt"))
        val services = result.generated("META-INF/services/dev.lanmerel.runtime.compose.LanmerelEntryPointModule")!!
        assertEquals("com.host.entry.GeneratedLanmerelEntryPointModule\n", services.readText())
    }
}
