package dev.lanmerel.ksp.validator

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.File
import java.io.IOException

/** The host's `lanmerel-capabilities.json`: `{"capabilities": [{"id": 16385, "fqName": "..."}]}`. */
@Serializable
data class CapabilityRegistrySchema(val capabilities: List<CapabilityEntry>)

/** One registered capability: its id and the fully-qualified name of its id constant. */
@Serializable
data class CapabilityEntry(val id: Short, val fqName: String)

/** The registry file is missing or is not valid registry JSON. */
class CapabilityRegistryLoadException(message: String, cause: Throwable? = null) : Exception(message, cause)

/** Reads the capability registry JSON named by `lanmerel.capabilityRegistryPath`. */
object CapabilityRegistryLoader {

    fun load(path: String): LoadedCapabilityRegistry {
        val file = File(path)
        if (!file.isFile) {
            throw CapabilityRegistryLoadException("capability registry '$path' does not exist.")
        }
        val schema = try {
            Json.decodeFromString<CapabilityRegistrySchema>(file.readText(Charsets.UTF_8))
        } catch (e: IOException) {
            throw CapabilityRegistryLoadException("capability registry '$path' could not be read: ${e.message}", e)
        } catch (e: IllegalArgumentException) {
            // SerializationException is an IllegalArgumentException too.
            throw CapabilityRegistryLoadException("capability registry '$path' is not valid: ${e.message}", e)
        }
        return LoadedCapabilityRegistry(schema)
    }
}
