package dev.lanmerel.ksp.entrypoint

import com.google.devtools.ksp.symbol.KSFunctionDeclaration

/**
 * One `@LanmerelEntryPoint`-annotated function discovered during a KSP run.
 *
 * Carries everything [EntryPointCodegen] needs:
 *  - [simpleName] — bare function identifier (e.g. `ChatScreen`); becomes
 *    the registry-map key
 *  - [qualifiedName] — fully-qualified name (e.g.
 *    `com.example.chat.screens.ChatScreen`); written into the generated
 *    `EntryPoint.qualifiedName`
 *  - [declaration] — the original KSP function declaration
 */
internal data class DiscoveredEntryPoint(
    val simpleName: String,
    val qualifiedName: String,
    val declaration: KSFunctionDeclaration,
)
