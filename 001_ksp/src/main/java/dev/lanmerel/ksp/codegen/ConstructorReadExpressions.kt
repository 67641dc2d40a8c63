package dev.lanmerel.ksp.codegen

import com.squareup.kotlinpoet.ClassName
import com.squareup.kotlinpoet.CodeBlock
import com.squareup.kotlinpoet.MemberName
import dev.lanmerel.adapters.catalog.ParamDescriptor
import dev.lanmerel.adapters.catalog.ParamKind

/**
 * Per-[ParamKind] read expressions for **constructor-object** params.
 *
 * Params are read from `p` by their **integer source index**, e.g.
 * `p.getDp(0, 0.dp)`.
 */
public object ConstructorReadExpressions {

  /**
   * Returns the `p.getXxx(...)` expression for [param] of the
   * composable or constructor object [ownerFqName], or `null` for kinds without a direct
   * read (content slots, constructed objects, composable factories,
   * unsupported fallbacks) and for unknown token / primitive types.
   *
   * @param overridesByKey effective default per `(ownerFqName,
   *   paramName)`.
   */
  public fun readExpression(
    ownerFqName: String,
    param: ParamDescriptor,
    overridesByKey: Map<Pair<String, String>, String>,
  ): CodeBlock? {
    // The override key uses the owner's FQN, not the param's type. It only takes effect for
    // primitives whose getter has a default.
    val override = overridesByKey[ownerFqName to param.name]
    return when (val kind = param.kind) {
      ParamKind.Primitive -> primitiveRead(param, override)
      ParamKind.Lambda -> lambdaRead(param)
      is ParamKind.ContentSlot -> null
      ParamKind.Color -> CodeBlock.of("p.getColor(%L)", param.sourceIndex)
      // A missing Dp value reads as 0.dp. The MemberName makes the generated file import the dp
      // extension.
      ParamKind.Dp -> CodeBlock.of("p.getDp(%L, 0.%M)", param.sourceIndex, DP_MEMBER)
      // Sp and TextUnit share one reader, which is read without a default.
      ParamKind.Sp, ParamKind.TextUnit -> CodeBlock.of("p.getTextUnit(%L)", param.sourceIndex)
      ParamKind.Modifier -> CodeBlock.of("p.getModifier(%L)", param.sourceIndex)
      // A token type absent from the getter table yields null, like an unsupported kind.
      ParamKind.Token -> tokenRead(param.typeFqName, param.sourceIndex)
      is ParamKind.ConstructedObject -> null
      is ParamKind.ComposableFactory -> null
      ParamKind.UnsupportedFallback -> null
      is ParamKind.ValueChangeLambda -> valueChangeLambdaRead(param, kind)
    }
  }

  private fun tokenRead(typeFqName: String, sourceIndex: Int): CodeBlock? {
    val getter = KBCParamGetters.tokenGetter(typeFqName) ?: return null
    return CodeBlock.of("p.%N(%L)", getter, sourceIndex)
  }

  private fun primitiveRead(
    param: ParamDescriptor,
    override: String?,
  ): CodeBlock? {
    val getter = KBCParamGetters.primitiveGetter(param.typeFqName, param.isNullable) ?: return null
    // With no default, e.g. a nullable String at index 2, this gives p.getStringOrNull(2), and any
    // override is ignored.
    if (getter.defaultExpression == null) {
      return CodeBlock.of("p.%N(%L)", getter.method, param.sourceIndex)
    }
    // The override is pasted verbatim as Kotlin source. An Int at index 3 with override "16" gives
    // p.getInt(3, 16), and without an override it gives p.getInt(3, 0).
    val defaultExpr = override ?: getter.defaultExpression
    return CodeBlock.of("p.%N(%L, %L)", getter.method, param.sourceIndex, defaultExpr)
  }

  private fun lambdaRead(param: ParamDescriptor): CodeBlock? {
    // Non-nullable lambda params fall back to an empty lambda.
    val core = CodeBlock.of("p.getLambda(%L)", param.sourceIndex)
    // For a non-nullable param at index 1, this gives p.getLambda(1) ?: {}.
    return if (param.isNullable) core else CodeBlock.of("%L ?: {}", core)
  }

  /**
   * Reads a value-change lambda typed by [kind]'s value type; a
   * non-nullable param falls back to an empty lambda.
   */
  private fun valueChangeLambdaRead(
    param: ParamDescriptor,
    kind: ParamKind.ValueChangeLambda,
  ): CodeBlock? {
    // bestGuess splits the FQN by case convention (lowercase package, capitalised class).
    // KotlinPoet throws if the name does not fit that pattern.
    val valueTypeClass = ClassName.bestGuess(kind.valueTypeFqName)
    val raw = CodeBlock.of("p.getValueChangeLambda<%T>(%L)", valueTypeClass, param.sourceIndex)
    return if (param.isNullable) raw else CodeBlock.of("%L ?: {}", raw)
  }

  private val DP_MEMBER = MemberName("androidx.compose.ui.unit", "dp")
}
