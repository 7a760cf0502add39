// The bubbles' touch state holders are Kotlin's own Ref holders.
package X0

typealias m_2 = kotlin.jvm.internal.Ref.IntRef
typealias l_2 = kotlin.jvm.internal.Ref.FloatRef
typealias k_2 = kotlin.jvm.internal.Ref.BooleanRef
