package valrarex

// A light or dark color of -1 falls back to baseColor
class ColorStyle(val baseColor: Int, lightColor: Int = -1, darkColor: Int = -1) {

    val darkColor: Int

    init {
        // Because -1 means fallback, a color whose Int value is -1 can't be stored.
        if (darkColor != -1) {
            this.darkColor = darkColor
        } else {
            this.darkColor = baseColor
        }
    }

    val lightColor: Int

    init {
        if (lightColor == -1) {
            this.lightColor = baseColor
        } else {
            this.lightColor = lightColor
        }

    }
}
