/*
 * Indexes capability entries by id and fqName for fast lookup and membership checks.
 */
package dev.lanmerel.ksp.validator

/**
 * Lookup-optimized view over a [CapabilityRegistrySchema].
 */
class LoadedCapabilityRegistry(schema: CapabilityRegistrySchema) {
    /**
     * associateBy keeps the last entry per duplicate key, so entryCount may exceed map sizes.
     */
    val byId: Map<Short, CapabilityEntry> = schema.capabilities.associateBy { it.id }
    val byFqName: Map<String, CapabilityEntry> = schema.capabilities.associateBy { it.fqName }
    val entryCount: Int = schema.capabilities.size

    fun hasId(id: Short): Boolean = byId.containsKey(id)
}
