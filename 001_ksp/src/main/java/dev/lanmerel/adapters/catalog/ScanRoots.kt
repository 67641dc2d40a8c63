package dev.lanmerel.adapters.catalog

/** A composable to adapt; a null [paramTypeFqNames] takes the first overload. */
data class ComposableScanRoot(
    val fqName: String,
    val adapterId: Short,
    val paramTypeFqNames: List<String>?,
)

/** A type (or factory function) to build; a null [paramTypeFqNames] takes the primary constructor or first overload. */
data class ConstructorScanRoot(
    val typeFqName: String,
    val constructorId: Short,
    val paramTypeFqNames: List<String>?,
    val kind: Kind,
) {
    enum class Kind { Constructor, TopLevelFactory, ObjectMemberFactory }
}

/**
 * The parsed scan-roots file. Every map and set is keyed by `(owner FQ name, param name)`, the owner
 * being the scan root's FQ name as written.
 */
data class ScanRoots(
    val composables: List<ComposableScanRoot>,
    val constructors: List<ConstructorScanRoot>,
    val paramDefaults: Map<Pair<String, String>, String>,
    val paramTransforms: Map<Pair<String, String>, String>,
    val paramHonourDefaults: Set<Pair<String, String>>,
    val paramResolvers: Map<Pair<String, String>, String>,
)

/** A scan-roots line that can't be read; the message names the line number. */
class ScanRootsParseException(message: String) : Exception(message)

/**
 * Parses the scan-roots file: one entry a line, blank lines and `#` comments skipped.
 *
 * ```
 * composable    0x0001 androidx.compose.material3.Text(kotlin.String, androidx.compose.ui.Modifier)
 * constructor   0x0101 androidx.compose.ui.text.TextStyle
 * factory       0x0102 androidx.compose.foundation.shape.RoundedCornerShape(androidx.compose.ui.unit.Dp)
 * objectFactory 0x0103 androidx.compose.material3.CardDefaults.cardColors()
 * default       androidx.compose.material3.Text.maxLines = 1
 * transform     androidx.compose.material3.Text.text = it.trim()
 * honourDefault androidx.compose.material3.Text.style
 * resolver      androidx.compose.material3.Card.colors = androidx.compose.material3.CardDefaults.cardColors()
 * ```
 */
object ScanRootsParser {

    private val ID = Regex("0x[0-9A-Fa-f]{1,4}")

    fun parse(text: String): ScanRoots {
        val composables = mutableListOf<ComposableScanRoot>()
        val constructors = mutableListOf<ConstructorScanRoot>()
        val defaults = LinkedHashMap<Pair<String, String>, String>()
        val transforms = LinkedHashMap<Pair<String, String>, String>()
        val honourDefaults = LinkedHashSet<Pair<String, String>>()
        val resolvers = LinkedHashMap<Pair<String, String>, String>()
        text.lines().forEachIndexed { index, raw ->
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) return@forEachIndexed
            val lineNo = index + 1
            val keyword = line.substringBefore(' ').substringBefore('\t')
            val rest = line.substring(keyword.length).trim()
            when (keyword) {
                "composable" -> parseRoot(rest, lineNo) { fq, id, sig -> composables += ComposableScanRoot(fq, id, sig) }
                "constructor" -> parseRoot(rest, lineNo) { fq, id, sig ->
                    constructors += ConstructorScanRoot(fq, id, sig, ConstructorScanRoot.Kind.Constructor)
                }
                "factory" -> parseRoot(rest, lineNo) { fq, id, sig ->
                    constructors += ConstructorScanRoot(fq, id, sig, ConstructorScanRoot.Kind.TopLevelFactory)
                }
                "objectFactory" -> parseRoot(rest, lineNo) { fq, id, sig ->
                    constructors += ConstructorScanRoot(fq, id, sig, ConstructorScanRoot.Kind.ObjectMemberFactory)
                }
                "default" -> parseAssignment(rest, lineNo, defaults)
                "transform" -> parseAssignment(rest, lineNo, transforms)
                "resolver" -> parseAssignment(rest, lineNo, resolvers)
                "honourDefault" -> honourDefaults += parseKey(rest, lineNo)
                else -> fail(lineNo, "unknown entry '$keyword'")
            }
        }
        return ScanRoots(composables, constructors, defaults, transforms, honourDefaults, resolvers)
    }

    /** `<id> <fqName>[(<type>, ...)]`. */
    private inline fun parseRoot(rest: String, lineNo: Int, add: (String, Short, List<String>?) -> Unit) {
        val idText = rest.substringBefore(' ').substringBefore('\t')
        if (!ID.matches(idText)) fail(lineNo, "bad id '$idText', expected 0x and 1 to 4 hex digits")
        val target = rest.substring(idText.length).trim()
        val open = target.indexOf('(')
        val fqName = (if (open < 0) target else target.substring(0, open)).trim()
        if (fqName.isEmpty()) fail(lineNo, "missing name after id $idText")
        val signature = if (open < 0) {
            null
        } else {
            if (!target.endsWith(")")) fail(lineNo, "unclosed '(' in '$target'")
            target.substring(open + 1, target.length - 1).split(',').map { it.trim() }.filter { it.isNotEmpty() }
        }
        add(fqName, idText.substring(2).toInt(16).toShort(), signature)
    }

    /** `<owner>.<param> = <Kotlin source>`. */
    private fun parseAssignment(rest: String, lineNo: Int, into: MutableMap<Pair<String, String>, String>) {
        val eq = rest.indexOf('=')
        if (eq < 0) fail(lineNo, "expected '<owner>.<param> = <value>'")
        val value = rest.substring(eq + 1).trim()
        if (value.isEmpty()) fail(lineNo, "nothing after '='")
        into[parseKey(rest.substring(0, eq), lineNo)] = value
    }

    private fun parseKey(text: String, lineNo: Int): Pair<String, String> {
        val key = text.trim()
        val dot = key.lastIndexOf('.')
        if (dot <= 0 || dot == key.lastIndex) fail(lineNo, "expected '<owner>.<param>', got '$key'")
        return key.substring(0, dot) to key.substring(dot + 1)
    }

    private fun fail(lineNo: Int, message: String): Nothing = throw ScanRootsParseException("line $lineNo: $message")
}
