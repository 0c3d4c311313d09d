// Stand-in for the auto image slider's SliderAnimations: how a page turns (a plain swap here).
package com.smarteist.autoimageslider

enum class SliderAnimations { SIMPLETRANSFORMATION }
