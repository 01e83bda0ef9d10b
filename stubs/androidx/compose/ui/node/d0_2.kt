// Stand-in for Compose UI's obfuscated node class d0_2: a node that carries two values, e and f.
package androidx.compose.ui.node

class d0_2(@JvmField val e: Any?, @JvmField val f: Any?)
