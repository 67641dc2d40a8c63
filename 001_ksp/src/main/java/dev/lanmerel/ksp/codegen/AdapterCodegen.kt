package dev.lanmerel.ksp.codegen

import com.squareup.kotlinpoet.BOOLEAN
import com.squareup.kotlinpoet.CodeBlock
import com.squareup.kotlinpoet.FileSpec
import com.squareup.kotlinpoet.FunSpec
import com.squareup.kotlinpoet.SHORT
import dev.lanmerel.adapters.catalog.ComposeAdapterCatalog
import dev.lanmerel.ksp.codegen.ConstructorCodegen.COMPOSABLE
import dev.lanmerel.ksp.codegen.ConstructorCodegen.KBC_PARAMS

/**
 * Emits the composable adapters: `@Composable fun call(adapterId: Short, p: KbcParams): Boolean`
 * calls the composable of each adapter id with named arguments and answers `true`, or `false` for
 * an unknown id.
 *
 * Per param, keyed by `(composable FQ name, param name)`: a resolver's source replaces the read;
 * an honoured default leaves the param out; otherwise the read (with its default override) is
 * passed through the transform, `(<read>).let { <transform> }`.
 */
public object AdapterCodegen {

  public fun emit(
    catalog: ComposeAdapterCatalog,
    paramDefaults: Map<Pair<String, String>, String>,
    paramTransforms: Map<Pair<String, String>, String>,
    paramHonourDefaults: Set<Pair<String, String>>,
    paramResolvers: Map<Pair<String, String>, String>,
    packageName: String,
    fileName: String,
  ): FileSpec {
    val skipped = mutableListOf<String>()
    val body = CodeBlock.builder().beginControlFlow("when (adapterId.toInt() and 0xFFFF)")
    for (sig in catalog.composables.values) {
      val args = ConstructorCodegen.namedArguments(sig.fqName, sig.params, skipped) { param ->
        val key = sig.fqName to param.name
        val resolver = paramResolvers[key]
        when {
          resolver != null -> CodeBlock.of("%L", resolver)
          key in paramHonourDefaults && param.hasDefault -> null
          else -> ConstructorCodegen.read(sig.fqName, param, paramDefaults)?.let { read ->
            paramTransforms[key]?.let { CodeBlock.of("(%L).let { %L }", read, it) } ?: read
          }
        }
      } ?: continue
      val callee = CodeBlock.of("%M", ConstructorCodegen.memberName(sig.fqName))
      ConstructorCodegen.addBranch(body, sig.adapterId, callee, args)
    }
    body.addStatement("else -> return false").endControlFlow().addStatement("return true")
    val call = FunSpec.builder("call")
      .addAnnotation(COMPOSABLE)
      .addParameter("adapterId", SHORT)
      .addParameter("p", KBC_PARAMS)
      .returns(BOOLEAN)
      .addCode(body.build())
      .build()
    return ConstructorCodegen.file(packageName, fileName, call, skipped)
  }
}
