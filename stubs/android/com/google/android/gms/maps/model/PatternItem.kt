// Stand-ins for the Maps SDK's stroke pattern items: PatternItem and its Dot, Dash and Gap.
package com.google.android.gms.maps.model

open class PatternItem internal constructor()

class Dot : PatternItem()

class Dash(@JvmField val length: Float) : PatternItem()

class Gap(@JvmField val length: Float) : PatternItem()
