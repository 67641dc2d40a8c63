package dev.lanmerel.ksp.codegen

/**
 * Index-keyed getter resolution for **constructor object** params:
 * maps a param's type FQN to the reader method on `p` and, for
 * primitives, a default expression written as Kotlin source.
 *
 * Unknown types yield `null`.
 */
public object KBCParamGetters {

  /** Token param `typeFqName` → reader method name. */
  public fun tokenGetter(typeFqName: String): String? = TOKEN_GETTERS[typeFqName]

  /**
   * K-type → reader-method-name + default expression. Strings default
   * to `""`; numerics to `0` / `0f`; Boolean to `false`; Char to
   * `'\u0000'`. Nullable String and Any reads carry no default; a
   * non-nullable Any has no getter.
   */
  internal fun primitiveGetter(typeFqName: String, isNullable: Boolean): PrimitiveGetter? =
    when (typeFqName) {
      "kotlin.Boolean" -> PrimitiveGetter("getBool", "false")
      "kotlin.Int" -> PrimitiveGetter("getInt", "0")
      "kotlin.Float" -> PrimitiveGetter("getFloat", "0f")
      "kotlin.String" ->
        if (isNullable) PrimitiveGetter("getStringOrNull", null)
        else PrimitiveGetter("getString", "\"\"")
      "kotlin.Char" -> PrimitiveGetter("getChar", "'\\u0000'")
      "kotlin.Any" ->
        if (isNullable) PrimitiveGetter("getAnyOrNull", null) else null
      else -> null
    }

  /** Constructed-object class FQN → reader method name. */
  public fun constructedObjectGetter(typeFqName: String): String? =
    CONSTRUCTED_OBJECT_GETTERS[typeFqName]

  /** Constructed-object class FQN → fallback expression written as Kotlin source. */
  public fun constructedObjectFallback(typeFqName: String): String? =
    CONSTRUCTED_OBJECT_FALLBACKS[typeFqName]

  /**
   * Keys must match the FQN exactly, with no prefix matching, so nested types are listed with
   * dotted names. The outer androidx.compose.ui.Alignment is a separate key from
   * Alignment.Horizontal and Alignment.Vertical, and each maps to its own reader.
   */
  private val TOKEN_GETTERS: Map<String, String> = mapOf(
    "androidx.compose.ui.text.font.FontWeight" to "getFontWeight",
    "androidx.compose.ui.text.font.FontStyle" to "getFontStyle",
    "androidx.compose.ui.text.font.FontFamily" to "getFontFamily",
    "androidx.compose.ui.text.style.TextAlign" to "getTextAlign",
    "androidx.compose.ui.text.style.TextOverflow" to "getTextOverflow",
    "androidx.compose.ui.text.style.TextDecoration" to "getTextDecoration",
    "androidx.compose.foundation.layout.Arrangement.Vertical" to "getVerticalArrangement",
    "androidx.compose.foundation.layout.Arrangement.Horizontal" to "getHorizontalArrangement",
    "androidx.compose.ui.Alignment.Horizontal" to "getHorizontalAlignment",
    "androidx.compose.ui.Alignment.Vertical" to "getVerticalAlignment",
    "androidx.compose.ui.Alignment" to "getContentAlignment",
    "androidx.compose.ui.layout.ContentScale" to "getContentScale",
    "androidx.compose.ui.text.input.KeyboardCapitalization" to "getCapitalization",
    "androidx.compose.ui.text.input.KeyboardType" to "getKeyboardType",
    "androidx.compose.ui.text.input.ImeAction" to "getImeAction",
    "androidx.compose.ui.graphics.vector.ImageVector" to "getImageVector",
  )

  /**
   * Keys here and in the fallback map are looked up independently. TextStyle and BorderStroke have
   * a reader but no fallback, so constructedObjectFallback returns null for them.
   */
  private val CONSTRUCTED_OBJECT_GETTERS: Map<String, String> = mapOf(
    "androidx.compose.ui.text.TextStyle" to "getTextStyle",
    "androidx.compose.ui.graphics.Shape" to "getShape",
    "androidx.compose.material3.CardColors" to "getCardColors",
    "androidx.compose.material3.CardElevation" to "getCardElevation",
    "androidx.compose.material3.ButtonColors" to "getButtonColors",
    "androidx.compose.material3.ButtonElevation" to "getButtonElevation",
    "androidx.compose.material3.TopAppBarColors" to "getTopAppBarColors",
    "androidx.compose.foundation.BorderStroke" to "getBorderStroke",
  )

  /**
   * Values are fully qualified source inserted as-is, so the generated file needs no imports for
   * them. The Material3 `*Defaults` members used here are composable, so the expression only
   * compiles where it is placed inside a composable context.
   */
  private val CONSTRUCTED_OBJECT_FALLBACKS: Map<String, String> = mapOf(
    // Fallbacks are the matching Material3 `*Defaults` values.
    "androidx.compose.ui.graphics.Shape" to "androidx.compose.material3.CardDefaults.shape",
    "androidx.compose.material3.CardColors" to "androidx.compose.material3.CardDefaults.cardColors()",
    "androidx.compose.material3.CardElevation" to "androidx.compose.material3.CardDefaults.cardElevation()",
    "androidx.compose.material3.ButtonColors" to "androidx.compose.material3.ButtonDefaults.buttonColors()",
    "androidx.compose.material3.ButtonElevation" to "androidx.compose.material3.ButtonDefaults.buttonElevation()",
    "androidx.compose.material3.TopAppBarColors" to "androidx.compose.material3.TopAppBarDefaults.topAppBarColors()",
  )
}
