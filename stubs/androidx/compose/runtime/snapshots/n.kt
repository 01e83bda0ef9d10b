// Stand-in for the shrunk helper n: the Kotlin runtime's check that a value is a function of the given arity.
package androidx.compose.runtime.snapshots

import kotlin.jvm.internal.TypeIntrinsics

/** [obj] itself; throws ClassCastException unless it is null or a function taking [arity] arguments. */
fun n(obj: Any?, arity: Int): Any? = TypeIntrinsics.beforeCheckcastToFunctionOfArity(obj, arity)
