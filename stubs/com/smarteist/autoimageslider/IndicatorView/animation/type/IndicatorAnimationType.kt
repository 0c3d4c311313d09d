// Stand-in for the auto image slider's IndicatorAnimationType: how the page dots move (kept, the
// stand-in's dots do not animate).
package com.smarteist.autoimageslider.IndicatorView.animation.type

enum class IndicatorAnimationType { WORM }
