package dev.lanmerel.ksp.validator

import com.google.devtools.ksp.symbol.KSNode

/**
 * Typed errors emitted by the Lanmerel validator.
 *
 * Each error carries the offending declaration and a formatted message with a
 * remediation hint.
 */
sealed class LanmerelValidatorError {

    /**
     * Source declaration that owns this error, if known.
     */
    abstract val node: KSNode?

    /**
     * Formatted message body. Includes a short summary, the offending
     * declaration name, and a remediation hint. Multi-line.
     */
    abstract val formattedMessage: String

    /**
     * A `@LanmerelCapabilityStub` was found whose id is not in the host's capability registry JSON.
     *
     * Runtime consequence: any Bundle calling it receives `LanmerelMissingCapabilityException`
     * on hosts that have not registered that id.
     */
    data class UnregisteredCapability(
        val capabilityName: String,
        val capabilityId: Short,
        override val node: KSNode?,
    ) : LanmerelValidatorError() {
        /**
         * This is a getter rather than a stored value, so the message is rebuilt on every read
         * from the current property values.
         */
        override val formattedMessage: String
            get() = buildString {
                appendLine("LanmerelBC: Capability '$capabilityName' (id=${formatHex(capabilityId)}) is not registered.")
                appendLine()
                appendLine("  The host's capability registry JSON does not include this id. The bundle")
                appendLine("  will fail at runtime with LanmerelMissingCapabilityException when loaded on")
                appendLine("  any host that has not registered this capability.")
                appendLine()
                appendLine("  Fix: Register the capability in your LanmerelCapabilityProvider.buildRegistry():")
                // capabilityName is inserted as a member name in sample Kotlin, so the snippet
                // only reads correctly when the name is a valid identifier.
                appendLine("    registry.register(AppCapabilityIds.$capabilityName) { args ->")
                appendLine("        // your implementation")
                appendLine("    }")
                appendLine("  Then regenerate lanmerel-capabilities.json so the validator sees the new id.")
                appendLine()
                // The last line uses append rather than appendLine, so the message never ends with
                // a trailing newline. The other error messages follow the same pattern.
                append("  Docs: https://framework-docs.example/docs/capabilities/registration")
            }
    }

    /**
     * An annotation was applied to a declaration kind it does not support.
     */
    data class MisusedAnnotation(
        val annotationName: String,
        val elementDescription: String,
        val expectedTarget: String,
        override val node: KSNode?,
    ) : LanmerelValidatorError() {
        override val formattedMessage: String
            get() = buildString {
                appendLine("LanmerelBC: @$annotationName is misused on $elementDescription.")
                appendLine()
                appendLine("  Expected: $expectedTarget.")
                appendLine()
                appendLine("  Fix: Either remove the annotation or apply it to the expected target kind.")
                appendLine()
                append("  Docs: https://framework-docs.example/docs/architecture/annotations")
            }
    }

    /**
     * Two `@LanmerelCapabilityStub` declarations claim the same id. The runtime registry
     * would shadow one with the other.
     */
    data class DuplicateCapabilityId(
        val capabilityId: Short,
        val firstName: String,
        val duplicateName: String,
        override val node: KSNode?,
    ) : LanmerelValidatorError() {
        override val formattedMessage: String
            get() = buildString {
                appendLine("LanmerelBC: Capability id ${formatHex(capabilityId)} is declared twice ('$firstName' and '$duplicateName').")
                appendLine()
                appendLine("  Each LanmerelCapabilityStub must have a unique id. The runtime resolves")
                appendLine("  capabilities by id, so duplicate ids silently shadow one another.")
                appendLine()
                // The fix is aimed at duplicateName, and firstName keeps its id.
                appendLine("  Fix: Assign a distinct id to '$duplicateName'.")
                appendLine()
                append("  Docs: https://framework-docs.example/docs/capabilities/registration#id-ranges")
            }
    }

    /**
     * A `@LanmerelCapabilityStub` id falls outside the app-specific range [0x4000, 0x7FFF].
     */
    data class InvalidCapabilityIdRange(
        val capabilityName: String,
        val capabilityId: Short,
        override val node: KSNode?,
    ) : LanmerelValidatorError() {
        override val formattedMessage: String
            get() = buildString {
                // Ids above 0x7FFF cannot be held in a positive Short, so they show up here as
                // 0x8000 through 0xFFFF by way of formatHex.
                appendLine("LanmerelBC: Capability '$capabilityName' has id ${formatHex(capabilityId)} outside the app-specific range.")
                appendLine()
                appendLine("  App-specific ids must fall in [0x4000, 0x7FFF]. Lower ids collide with")
                appendLine("  the LanmerelVM standard capability set; higher ids overflow into the")
                appendLine("  reserved negative-short range and break registry dispatch.")
                appendLine()
                appendLine("  Fix: Choose an id in [0x4000, 0x7FFF], e.g.:")
                // The suggested id is a fixed example and is not derived from capabilityId.
                appendLine("    @LanmerelCapabilityStub(id = 0x4001, name = \"$capabilityName\")")
                appendLine()
                append("  Docs: https://framework-docs.example/docs/capabilities/registration#id-ranges")
            }
    }

    /**
     * `@LanmerelComposable` is declared but no Compose adapter catalog is on the KSP classpath.
     */
    data class MissingAdapterCatalog(
        val lanmerelComposableFqName: String,
        override val node: KSNode?,
    ) : LanmerelValidatorError() {
        override val formattedMessage: String
            get() = buildString {
                appendLine("LanmerelBC: Module declares '@LanmerelComposable $lanmerelComposableFqName' but no Compose adapter catalog is on the KSP classpath.")
                appendLine()
                appendLine("  The KBC compiler resolves @Composable calls through the adapter catalog.")
                appendLine("  Without a catalog, the bundle build will fail to emit standard Material3")
                appendLine("  composables.")
                appendLine()
                appendLine("  Fix: Add :lanmerel-adapters-material3 to your KSP classpath:")
                appendLine("    ksp(\"dev.lanmerel.vm:lanmerel-adapters-material3:<version>\")")
                // This names an alternative to adding the adapter dependency, for modules that
                // supply their own catalog file.
                appendLine("  Or, if you intentionally ship your own catalog, set the KSP option")
                appendLine("  'lanmerel.composeAdapterCatalogPath' to its absolute path.")
                appendLine()
                append("  Docs: https://framework-docs.example/docs/adapters/ksp-adapter-system")
            }
    }

    /**
     * The companion is protected so that formatHex can be called by the nested error subclasses
     * but not by outside callers.
     */
    protected companion object {
        private const val HEX_MASK = 0xFFFF
        private const val HEX_RADIX = 16
        private const val HEX_WIDTH = 4

        /** Format a Short as `0xNNNN` with 4 hex digits. Helper for diagnostic messages. */
        @JvmStatic
        protected fun formatHex(id: Short): String =
            "0x" + (id.toInt() and HEX_MASK).toString(HEX_RADIX).uppercase().padStart(HEX_WIDTH, '0')
    }
}
