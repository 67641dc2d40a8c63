package dev.lanmerel.ksp.entrypoint

import com.google.devtools.ksp.symbol.KSNode

/**
 * KSP diagnostic emitted by [EntryPointScanner].
 */
public sealed class LanmerelEntryPointDiagnostic {

    /**
     * The processor passes this as the location to `logger.error`, so the compile error points at
     * the offending declaration.
     */
    abstract val node: KSNode

    /**
     * Multi-line text with a fix snippet. The processor logs it unchanged as a compile error.
     */
    abstract val formattedMessage: String

    /**
     * The function carries `@LanmerelEntryPoint` but is missing the
     * `@LanmerelComposable` annotation.
     *
     * Every entry-point function must also be a `@LanmerelComposable` so it
     * can serve as both the KBC source and the native fallback.
     */
    public data class MissingLanmerelComposable(
        val functionFqName: String,
        override val node: KSNode,
    ) : LanmerelEntryPointDiagnostic() {
        /**
         * Built once at construction from the constructor values. As a body property it is left
         * out of the data-class `equals`, `hashCode` and `toString`.
         */
        override val formattedMessage: String =
            "LanmerelBC: @LanmerelEntryPoint function '$functionFqName' is missing " +
                "the @LanmerelComposable annotation. Entry-point dispatch requires " +
                "the function to also be a @LanmerelComposable so it can serve as " +
                "both the KBC source and the native fallback.\n" +
                "  Fix:\n" +
                "    @LanmerelComposable\n" +
                "    @LanmerelEntryPoint\n" +
                "    @Composable\n" +
                "    fun $functionFqName(modifier: Modifier = Modifier) { ... }\n" +
                "  Docs: https://framework-docs.example/docs/architecture/entry-points"
    }

    /**
     * The function's signature doesn't satisfy the auto-fallback
     * `LanmerelScreen(...)` overload's `(Modifier) -> Unit` requirement.
     *
     * The entry-point function must accept exactly one parameter of type
     * `androidx.compose.ui.Modifier`. Functions with additional required
     * arguments should use the trailing-lambda overload instead.
     */
    public data class SignatureMismatch(
        val functionFqName: String,
        val observedSignature: String,
        override val node: KSNode,
    ) : LanmerelEntryPointDiagnostic() {
        /**
         * `observedSignature` is embedded verbatim, so the scanner decides how it is formatted.
         * The function name is also reused in both fix snippets.
         */
        override val formattedMessage: String =
            "LanmerelBC: @LanmerelEntryPoint function '$functionFqName' has " +
                "signature '$observedSignature'. The auto-fallback " +
                "LanmerelScreen overload requires entry-point functions to " +
                "accept exactly one parameter of type " +
                "`androidx.compose.ui.Modifier` with `Modifier` as its " +
                "default value.\n" +
                "  Fix:\n" +
                "    Option A — conform to the auto-fallback signature:\n" +
                "      @LanmerelComposable\n" +
                "      @LanmerelEntryPoint\n" +
                "      @Composable\n" +
                "      fun $functionFqName(modifier: Modifier = Modifier) { ... }\n" +
                "      Read additional state via VM_GET_STATE capabilities (KBC)\n" +
                "      or LocalLanmerelExtras composition local (native).\n" +
                "    Option B — use the trailing-lambda LanmerelScreen overload:\n" +
                "      LanmerelScreen(entryPoint = \"$functionFqName\", ...) {\n" +
                "        $functionFqName(arg1, arg2, ...)\n" +
                "      }\n" +
                "  Docs: https://framework-docs.example/docs/architecture/entry-points"
    }

    /**
     * Two `@LanmerelEntryPoint` functions in the same module share the
     * same simple name. Entry-point dispatch is keyed by simple name
     * across the entire app, so two simple-name-identical functions
     * cannot coexist without one shadowing the other.
     */
    public data class DuplicateSimpleName(
        val simpleName: String,
        val firstFqName: String,
        val duplicateFqName: String,
        override val node: KSNode,
    ) : LanmerelEntryPointDiagnostic() {
        /**
         * Both fully qualified names are included because the clash is on the simple name alone.
         * Only the duplicate is suggested for renaming.
         */
        override val formattedMessage: String =
            "LanmerelBC: two @LanmerelEntryPoint functions in this module share " +
                "the simple name '$simpleName': '$firstFqName' (first) and " +
                "'$duplicateFqName' (duplicate). Entry-point dispatch is " +
                "keyed by simple name across the entire app — rename one " +
                "of the two.\n" +
                "  Fix: rename '$duplicateFqName' so its simple name is " +
                "unique across every Gradle module the host APK packages.\n" +
                "  Docs: https://framework-docs.example/docs/architecture/entry-points"
    }
}
