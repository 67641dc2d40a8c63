/*
 * Turns a ComposeAdapterCatalog into bytes through java.io.DataOutputStream. Every int becomes
 * four big-endian bytes, every short two and every boolean one. Every string is modified UTF-8
 * behind a two-byte length. encode drives the walk, and writeParams, writeKind and
 * writeFactoryShape each append one nested part. A reader has to take the fields back in exactly
 * this call order, because nothing marks where a field ends except its type and the counts written
 * ahead of lists.
 */
package dev.lanmerel.adapters.catalog

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

/**
 * Binary form of a [ComposeAdapterCatalog]: the schema version, then every composable and every
 * constructor signature in catalog order, each count written before its items. Kinds and factory
 * shapes are a tag byte followed by their fields.
 */
object AdapterCatalogCodec {

    /**
     * For one composable and schema version 3, the first eight bytes are 0 0 0 3 and then 0 0 0 1.
     */
    fun encode(catalog: ComposeAdapterCatalog): ByteArray {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use { out ->
            out.writeInt(catalog.schemaVersion)
            out.writeInt(catalog.composables.size)
            for (sig in catalog.composables.values) {
                out.writeUTF(sig.fqName)
                // Only the low 16 bits are written, so an id of -1 becomes ff ff.
                out.writeShort(sig.adapterId.toInt())
                writeParams(out, sig.params)
            }
            // flatten joins the per-key lists in map order under a single count. The map key
            // itself is not written, and two signatures for one type end up as neighbouring
            // entries.
            val constructors = catalog.constructors.values.flatten()
            out.writeInt(constructors.size)
            for (sig in constructors) {
                out.writeUTF(sig.typeFqName)
                out.writeShort(sig.constructorId.toInt())
                writeParams(out, sig.params)
                writeFactoryShape(out, sig.factoryShape)
            }
        }
        return bytes.toByteArray()
    }

    private fun writeParams(out: DataOutputStream, params: List<ParamDescriptor>) {
        out.writeInt(params.size)
        for (p in params) {
            out.writeInt(p.sourceIndex)
            out.writeUTF(p.name)
            out.writeUTF(p.typeFqName)
            writeKind(out, p.kind)
            out.writeBoolean(p.hasDefault)
            out.writeBoolean(p.isNullable)
        }
    }

    /**
     * Tags 0 to 8 carry nothing more, while tags 9 to 12 are followed by their payload.
     */
    private fun writeKind(out: DataOutputStream, kind: ParamKind) {
        when (kind) {
            ParamKind.Primitive -> out.writeByte(0)
            ParamKind.Lambda -> out.writeByte(1)
            ParamKind.Color -> out.writeByte(2)
            ParamKind.Dp -> out.writeByte(3)
            ParamKind.Sp -> out.writeByte(4)
            ParamKind.TextUnit -> out.writeByte(5)
            ParamKind.Modifier -> out.writeByte(6)
            ParamKind.Token -> out.writeByte(7)
            ParamKind.UnsupportedFallback -> out.writeByte(8)
            is ParamKind.ContentSlot -> {
                out.writeByte(9)
                writeNullableUTF(out, kind.receiverFqName)
            }
            is ParamKind.ConstructedObject -> {
                out.writeByte(10)
                out.writeUTF(kind.typeFqName)
            }
            is ParamKind.ComposableFactory -> {
                out.writeByte(11)
                // For example, ComposableFactory(listOf("kotlin.Int")) writes tag 11, then the
                // count 0 0 0 1, then the one name.
                out.writeInt(kind.parameterFqNames.size)
                kind.parameterFqNames.forEach(out::writeUTF)
            }
            is ParamKind.ValueChangeLambda -> {
                out.writeByte(12)
                out.writeUTF(kind.valueTypeFqName)
            }
        }
    }

    private fun writeFactoryShape(out: DataOutputStream, shape: FactoryShape) {
        when (shape) {
            FactoryShape.Constructor -> out.writeByte(0)
            is FactoryShape.TopLevelFactory -> {
                out.writeByte(1)
                out.writeUTF(shape.fnFqName)
            }
            is FactoryShape.CompanionFactory -> {
                out.writeByte(2)
                out.writeUTF(shape.ownerFqName)
                out.writeUTF(shape.memberFqName)
                out.writeBoolean(shape.isComposable)
            }
        }
    }

    private fun writeNullableUTF(out: DataOutputStream, value: String?) {
        out.writeBoolean(value != null)
        if (value != null) out.writeUTF(value)
    }
}
