/*
 * Runs the KSP processor end to end over the shared Compose stubs plus test sources. The
 * scan-roots text is written to a temp file and passed in the lanmerel.adapterScanRoots option.
 * Each test then reads the generated adapter and constructor sources, the binary catalog or the
 * logged messages. Source output is matched as exact substrings, indentation included, so any
 * change in generated formatting fails these tests.
 */
package dev.lanmerel.ksp

import dev.lanmerel.ksp.testsupport.COMPOSE_SOURCES
import dev.lanmerel.ksp.testsupport.KspResult
import dev.lanmerel.ksp.testsupport.runKsp
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

class LanmerelAdapterProcessorTest {

  private fun adapt(scanRoots: String, vararg sources: Pair<String, String>): KspResult {
    val file = File.createTempFile("adapter-scan-roots", ".txt").apply { writeText(scanRoots.trimIndent()) }
    return runKsp(COMPOSE_SOURCES + sources, mapOf("lanmerel.adapterScanRoots" to file.path))
  }

  /**
   * Prepends the package and the Composable and Modifier imports so bodies can use both
   * unqualified.
   */
  private fun source(pkg: String, body: String) =
    "package $pkg\nimport androidx.compose.runtime.Composable\nimport androidx.compose.ui.Modifier\n${body.trimIndent()}\n"

  /**
   * The !! fails the test at once when the file was not generated.
   */
  private fun KspResult.adapters() = generated("dev/lanmerel/adapters/material3/GeneratedAdapters.kt")!!.readText()
  private fun KspResult.constructors() =
    generated("dev/lanmerel/adapters/material3/GeneratedConstructorAdapters.kt")!!.readText()

  @Test
  fun `emits a branch for each composable and constructor, and the binary catalog`() {
    val result = adapt(
      """
      composable    0x0001 ui.Badge
      constructor   0x0101 ui.Tag
      constructor   0x0102 androidx.compose.material3.CardColors
      factory       0x0103 ui.tag
      objectFactory 0x0104 ui.Tags.plain
      """,
      "Colors.kt" to "package androidx.compose.material3\nclass CardColors\n",
      "Ui.kt" to source(
        "ui",
        """
        import androidx.compose.material3.CardColors
        @Composable fun Badge(label: String, count: Int = 0, modifier: Modifier = Modifier, colors: CardColors, onClick: () -> Unit, onChange: ((Boolean) -> Unit)? = null) {}
        class Tag(val name: String, val weight: Float = 1f)
        fun tag(name: String): Tag = Tag(name)
        object Tags { @Composable fun plain(): Tag = Tag("") }
        """,
      ),
    )

    assertEquals(emptyList<Any>(), result.errors() + result.warnings())
    val adapters = result.adapters()
    assertTrue(adapters.contains("public fun call(adapterId: Short, p: KbcParams): Boolean {"), adapters)
    // Each read uses the param's source position as its index. The CardColors param falls back to
    // CardDefaults.cardColors() and the required onClick to an empty lambda, while the nullable,
    // defaulted onChange gets no fallback.
    assertTrue(
      adapters.contains(
        """
        |      0x0001 -> Badge(
        |        label = p.getString(0, ""),
        |        count = p.getInt(1, 0),
        |        modifier = p.getModifier(2),
        |        colors = p.getCardColors(3) ?: androidx.compose.material3.CardDefaults.cardColors(),
        |        onClick = p.getLambda(4) ?: {},
        |        onChange = p.getValueChangeLambda<Boolean>(5),
        |      )
        |      else -> return false
        |    }
        |    return true
        """.trimMargin(),
      ),
      adapters,
    )
    val constructors = result.constructors()
    // Tag's weight is read with 0f although its source default is 1f. Parameterless types and
    // Tags.plain become bare calls, and unmatched ids yield null here rather than returning false.
    assertTrue(
      constructors.contains(
        """
        |    0x0101 -> Tag(
        |      name = p.getString(0, ""),
        |      weight = p.getFloat(1, 0f),
        |    )
        |    0x0102 -> CardColors()
        |    0x0103 -> tag(
        |      name = p.getString(0, ""),
        |    )
        |    0x0104 -> Tags.plain()
        |    else -> null
        """.trimMargin(),
      ),
      constructors,
    )
    val catalog = result.generated("META-INF/lanmerel/adapter-catalog.bin")!!.readBytes()
    // These are big-endian ints: schema version 3, then a composable count of 1 for ui.Badge.
    assertEquals(listOf<Byte>(0, 0, 0, 3, 0, 0, 0, 1), catalog.take(8))
  }

  @Test
  fun `default, transform, honourDefault and resolver shape the call, and a required param without a read leaves it out`() {
    val result = adapt(
      """
      composable    0x0001 d.Label
      composable    0x0002 d.Panel
      default       d.Label.maxLines = 3
      transform     d.Label.text = it.uppercase()
      honourDefault d.Label.minLines
      honourDefault d.Label.count
      resolver      d.Label.style = d.Style(2)
      """,
      "D.kt" to source(
        "d",
        """
        class Style(val size: Int)
        @Composable fun Label(text: String, maxLines: Int = 1, minLines: Int = 1, count: Int, style: Style, onDrag: (Int, Int) -> Unit = { _, _ -> }) {}
        @Composable fun Panel(title: String, content: @Composable () -> Unit) {}
        """,
      ),
    )

    val adapters = result.adapters()
    // maxLines is read with the default 3 from the roots, and the transform wraps the text read in
    // let. minLines is left out so its Kotlin default applies, while count keeps its read at index
    // 3 because it has no default to honour. The resolver text replaces style's read, and onDrag,
    // a two-param lambda with a default, is dropped.
    assertTrue(
      adapters.contains(
        """
        |      0x0001 -> Label(
        |        text = (p.getString(0, "")).let { it.uppercase() },
        |        maxLines = p.getInt(1, 3),
        |        count = p.getInt(3, 0),
        |        style = d.Style(2),
        |      )
        |      else -> return false
        """.trimMargin(),
      ),
      adapters,
    )
    // Panel's required content slot has no read, and the generated file notes this in a comment
    // line.
    assertTrue(adapters.contains("// - d.Panel: required param 'content' (kotlin.Function0) has no read."), adapters)
  }

  @Test
  fun `a signature picks the overload, and a root that fits none or several is skipped with a warning`() {
    val result = adapt(
      """
      composable    0x0001 o.first
      composable    0x0002 o.empty()
      composable    0x0003 o.prefix(kotlin.Int)
      composable    0x0004 o.nullable(kotlin.String?)
      composable    0x0005 o.many(kotlin.Int)
      composable    0x0006 o.many(kotlin.Boolean)
      factory       0x0101 o.make(kotlin.Int)
      objectFactory 0x0102 o.Owner.make()
      """,
      "O.kt" to source(
        "o",
        """
        fun first(a: Int) {}
        fun first(b: String) {}
        fun empty(n: Int) {}
        fun empty() {}
        fun prefix(n: Int, s: String) {}
        fun prefix(s: String) {}
        fun nullable(u: String) {}
        fun nullable(t: String?) {}
        fun many(n: Int) {}
        fun many(n: Int, s: String) {}
        fun make(n: Int): Any = n
        fun make(n: Int, s: String): Any = n
        class Owner { fun make(): Any = 0 }
        """,
      ),
    )

    val adapters = result.adapters()
    // Without a signature, the first declared overload wins.
    assertTrue(adapters.contains("0x0001 -> first(\n        a = p.getInt(0, 0),\n      )"), adapters)
    // Empty parentheses pick the zero-param overload even though it is declared second.
    assertTrue(adapters.contains("0x0002 -> empty()\n"), adapters)
    // A one-type signature picked the overload whose first param is Int, even though that overload
    // also takes a String.
    assertTrue(adapters.contains("0x0003 -> prefix(\n        n = p.getInt(0, 0),\n        s = p.getString(1, \"\"),\n      )"), adapters)
    // kotlin.String? picks the nullable overload, which is read with getStringOrNull and no
    // default.
    assertTrue(adapters.contains("0x0004 -> nullable(\n        t = p.getStringOrNull(0),\n      )"), adapters)
    // Both many roots are skipped: kotlin.Int fits two overloads and kotlin.Boolean fits none.
    assertFalse(adapters.contains("0x0005") || adapters.contains("0x0006"), adapters)
    val constructors = result.constructors()
    assertTrue(constructors.contains("0x0101 -> make(\n      n = p.getInt(0, 0),\n    )"), constructors)
    // Owner is a class rather than an object, so its objectFactory root is dropped with a warning.
    assertFalse(constructors.contains("0x0102"), constructors)

    val warnings = result.warnings().map { it.text }
    assertTrue(warnings.any { it.contains("'o.many(kotlin.Int)' still matches 2 overloads") }, warnings.toString())
    assertTrue(warnings.any { it.contains("'o.many(kotlin.Boolean)' matched no overload") }, warnings.toString())
    assertTrue(warnings.any { it.contains("owner 'o.Owner' must be an object") }, warnings.toString())
  }

  @Test
  fun `an unset option warns, a missing file and a parse error are errors, and none of them emits anything`() {
    val unset = runKsp(COMPOSE_SOURCES)
    // With no option set, the run only warns and writes no Kotlin file.
    assertTrue(unset.warnings().single().text.contains("'lanmerel.adapterScanRoots' is not set"))
    assertNull(unset.generated(".kt"))

    val missing = runKsp(COMPOSE_SOURCES, mapOf("lanmerel.adapterScanRoots" to "/no/such/roots.txt"))
    assertTrue(missing.errors().single().text.contains("'/no/such/roots.txt' but the file doesn't exist"))
    assertNull(missing.generated(".kt"))

    // The third roots line has no id, so ui.Panel is read as one and fails. The valid second line
    // does not save the run, and no catalog is written.
    val broken = adapt("# roots\ncomposable 0x1 ui.Badge\ncomposable ui.Panel")
    assertTrue(broken.errors().single().text.contains("line 3: bad id"), broken.errors().toString())
    assertNull(broken.generated(".bin"))
  }
}
