/*
 * Checks ScanRootsParser on one file holding every entry form and on one bad line per error. Also
 * checks ParamKindClassifier against a table of TypeRefs, comparing whole data-class values so
 * that every field counts.
 */
package dev.lanmerel.adapters.catalog

import dev.lanmerel.adapters.catalog.ConstructorScanRoot.Kind
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class AdapterCatalogTest {

    @Test
    fun `the parser reads every entry form and skips blanks and comments`() {
        // The input mixes a tab separator, stray spaces inside the parentheses, a three-digit id,
        // empty parentheses and an '=' inside a transform value.
        val roots = ScanRootsParser.parse(
            """
            # comment

            composable    0x0001 a.Text(kotlin.String ,  a.Modifier?)
            composable	0xffff a.Card
            constructor   0x101 a.Style()
            factory       0x0102 a.shape(a.Dp)
            objectFactory 0x0103 a.Defaults.colors()
            default       a.Text.maxLines = 1
            transform     a.Text.text = it.trim() + "="
            honourDefault a.Text.style
            resolver      a.Card.colors = a.Defaults.colors()
            """.trimIndent(),
        )

        // 0xffff parses to 65535 and toShort wraps it to -1. The '?' in a.Modifier? is kept as
        // written, and a.Card without parentheses gets a null signature.
        assertEquals(
            listOf(
                ComposableScanRoot("a.Text", 1, listOf("kotlin.String", "a.Modifier?")),
                ComposableScanRoot("a.Card", -1, null),
            ),
            roots.composables,
        )
        // Empty parentheses give emptyList, unlike the null produced when there are no parentheses
        // at all.
        assertEquals(
            listOf(
                ConstructorScanRoot("a.Style", 0x101, emptyList(), Kind.Constructor),
                ConstructorScanRoot("a.shape", 0x102, listOf("a.Dp"), Kind.TopLevelFactory),
                ConstructorScanRoot("a.Defaults.colors", 0x103, emptyList(), Kind.ObjectMemberFactory),
            ),
            roots.constructors,
        )
        assertEquals(mapOf(("a.Text" to "maxLines") to "1"), roots.paramDefaults)
        // Only the first '=' splits the line, so the one inside the value survives.
        assertEquals(mapOf(("a.Text" to "text") to "it.trim() + \"=\""), roots.paramTransforms)
        assertEquals(setOf("a.Text" to "style"), roots.paramHonourDefaults)
        assertEquals(mapOf(("a.Card" to "colors") to "a.Defaults.colors()"), roots.paramResolvers)
    }

    @Test
    fun `the parser names the line of each error`() {
        val errors = mapOf(
            "widget 0x0001 a.B" to "line 2: unknown entry 'widget'",
            "composable 0x12345 a.B" to "line 2: bad id '0x12345'",
            "composable 12 a.B" to "line 2: bad id '12'",
            "composable 0x0001" to "line 2: missing name",
            "composable 0x0001 (kotlin.Int)" to "line 2: missing name",
            "factory 0x0001 a.b(kotlin.Int" to "line 2: unclosed '('",
            "default a.B.c 1" to "line 2: expected '<owner>.<param> = <value>'",
            "resolver a.B.c =" to "line 2: nothing after '='",
            "honourDefault style" to "line 2: expected '<owner>.<param>', got 'style'",
            "transform .c = it" to "line 2: expected '<owner>.<param>', got '.c'",
        )
        for ((line, message) in errors) {
            val e = assertThrows<ScanRootsParseException>(line) { ScanRootsParser.parse("# roots\n$line\n") }
            // A prefix match is used because messages such as the bad-id one continue after the
            // quoted part.
            assertEquals(true, e.message!!.startsWith(message), "$line: ${e.message}")
        }
    }

    @Test
    fun `the classifier applies the first rule that fits`() {
        // Names the type kotlin.FunctionN after its param count and marks it an extension whenever
        // a receiver is given.
        fun fn(vararg params: String, composable: Boolean = false, receiver: String? = null) =
            TypeRef("kotlin.Function${params.size}", isFunction = true, isComposable = composable,
                isExtension = receiver != null, receiverFqName = receiver, parameterFqNames = params.toList())
        // FontWeight is in the known set yet expects Token, which shows the token rule is tried
        // before the constructor set.
        val known = setOf("a.Style", "androidx.compose.ui.text.font.FontWeight")
        val cases = listOf(
            fn(composable = true, receiver = "a.RowScope") to ParamKind.ContentSlot("a.RowScope"),
            fn("kotlin.Int", composable = true) to ParamKind.ComposableFactory(listOf("kotlin.Int")),
            fn() to ParamKind.Lambda,
            fn("kotlin.Boolean") to ParamKind.ValueChangeLambda("kotlin.Boolean"),
            fn("kotlin.Int", "kotlin.Int") to ParamKind.UnsupportedFallback,
            fn(receiver = "a.Scope") to ParamKind.UnsupportedFallback,
            TypeRef("kotlin.Char") to ParamKind.Primitive,
            TypeRef("kotlin.Any", isNullable = true) to ParamKind.Primitive,
            TypeRef("androidx.compose.ui.graphics.Color") to ParamKind.Color,
            TypeRef("androidx.compose.ui.unit.Dp") to ParamKind.Dp,
            TypeRef("androidx.compose.ui.unit.TextUnit") to ParamKind.TextUnit,
            TypeRef("androidx.compose.ui.Modifier") to ParamKind.Modifier,
            TypeRef("androidx.compose.ui.text.font.FontWeight") to ParamKind.Token,
            TypeRef("a.Style") to ParamKind.ConstructedObject("a.Style"),
            TypeRef("kotlin.Long") to ParamKind.UnsupportedFallback,
        )
        // The TypeRef's text is the failure message, so it names the case that broke.
        for ((type, kind) in cases) assertEquals(kind, ParamKindClassifier.classify(type, known), type.toString())
    }
}
