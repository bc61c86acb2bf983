package numbers

import kotlin.math.roundToInt

object TicksConverter {
    /** Seconds rounded to a whole number. */
    fun convert(seconds: Double): Int = seconds.roundToInt()
}
