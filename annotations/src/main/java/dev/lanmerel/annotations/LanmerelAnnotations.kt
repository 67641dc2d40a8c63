package dev.lanmerel.annotations

/** Registers a `@LanmerelComposable` function as an entry point (`(modifier: Modifier = Modifier)`). */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.BINARY)
annotation class LanmerelEntryPoint

/** Marks a `@Composable` function as a Lanmerel composable. */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.BINARY)
annotation class LanmerelComposable

/** Declares a capability stub with its registry [id] and [name]. */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.BINARY)
annotation class LanmerelCapabilityStub(val id: Int, val name: String)

/** Marks a concrete view-model class. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.BINARY)
annotation class LanmerelViewModel

/** Lanmerel API meant for generated code only. */
@RequiresOptIn(level = RequiresOptIn.Level.ERROR)
@Retention(AnnotationRetention.BINARY)
annotation class LanmerelInternalApi
