// Stand-in for the Wear ProtoLayout library (androidx.wear.protolayout), which no registry reached
// here serves. Only the members this project calls; each builder keeps what it is given so that a
// layout can be read back.
package androidx.wear.protolayout

object ActionBuilders {
  interface Action

  class AndroidActivity(val packageName: String, val className: String) {
    class Builder {
      private var packageName = ""
      private var className = ""
      fun setPackageName(name: String) = apply { packageName = name }
      fun setClassName(name: String) = apply { className = name }
      fun build() = AndroidActivity(packageName, className)
    }
  }

  class LaunchAction(val androidActivity: AndroidActivity?) : Action {
    class Builder {
      private var androidActivity: AndroidActivity? = null
      fun setAndroidActivity(activity: AndroidActivity) = apply { androidActivity = activity }
      fun build() = LaunchAction(androidActivity)
    }
  }
}

object ColorBuilders {
  class ColorProp(val argb: Int)

  fun argb(colorArgb: Int) = ColorProp(colorArgb)
}

object DimensionBuilders {
  interface ContainerDimension
  interface SpacerDimension

  class DpProp(val value: Float) : ContainerDimension, SpacerDimension
  class SpProp(val value: Float)
  class ExpandedDimensionProp : ContainerDimension

  fun dp(value: Float) = DpProp(value)
  fun sp(value: Float) = SpProp(value)
  fun expand() = ExpandedDimensionProp()
}

object ModifiersBuilders {
  class Clickable(val id: String, val onClick: ActionBuilders.Action?) {
    class Builder {
      private var id = ""
      private var onClick: ActionBuilders.Action? = null
      fun setId(id: String) = apply { this.id = id }
      fun setOnClick(action: ActionBuilders.Action) = apply { onClick = action }
      fun build() = Clickable(id, onClick)
    }
  }

  class Modifiers(val clickable: Clickable?) {
    class Builder {
      private var clickable: Clickable? = null
      fun setClickable(clickable: Clickable) = apply { this.clickable = clickable }
      fun build() = Modifiers(clickable)
    }
  }
}

object LayoutElementBuilders {
  /**
   * START is 1 and END is 3 here; in ProtoLayout, 1 and 3 are HORIZONTAL_ALIGN_LEFT and
   * HORIZONTAL_ALIGN_RIGHT, and START and END are 4 and 5.
   */
  const val HORIZONTAL_ALIGN_START = 1
  const val HORIZONTAL_ALIGN_CENTER = 2
  const val HORIZONTAL_ALIGN_END = 3
  const val FONT_WEIGHT_NORMAL = 400
  const val FONT_WEIGHT_BOLD = 700

  interface LayoutElement

  /**
   * weight is a plain Int that is 400 when unset, whereas ProtoLayout's FontStyle returns a
   * FontWeightProp, or null when no weight was set.
   */
  class FontStyle(val size: DimensionBuilders.SpProp?, val color: ColorBuilders.ColorProp?, val weight: Int) {
    class Builder {
      private var size: DimensionBuilders.SpProp? = null
      private var color: ColorBuilders.ColorProp? = null
      private var weight = FONT_WEIGHT_NORMAL
      fun setSize(size: DimensionBuilders.SpProp) = apply { this.size = size }
      fun setColor(color: ColorBuilders.ColorProp) = apply { this.color = color }
      fun setWeight(weight: Int) = apply { this.weight = weight }
      fun build() = FontStyle(size, color, weight)
    }
  }

  /**
   * text is a String here; ProtoLayout's Text returns it as a StringProp, read through its value.
   */
  class Text(val text: String, val maxLines: Int, val fontStyle: FontStyle?) : LayoutElement {
    class Builder {
      private var text = ""
      private var maxLines = 1
      private var fontStyle: FontStyle? = null
      fun setText(text: String) = apply { this.text = text }
      fun setMaxLines(maxLines: Int) = apply { this.maxLines = maxLines }
      fun setFontStyle(fontStyle: FontStyle) = apply { this.fontStyle = fontStyle }
      fun build() = Text(text, maxLines, fontStyle)
    }
  }

  class Spacer(val height: DimensionBuilders.SpacerDimension?) : LayoutElement {
    class Builder {
      private var height: DimensionBuilders.SpacerDimension? = null
      fun setHeight(height: DimensionBuilders.SpacerDimension) = apply { this.height = height }
      fun build() = Spacer(height)
    }
  }

  class Column(val horizontalAlignment: Int, val contents: List<LayoutElement>) : LayoutElement {
    class Builder {
      private var horizontalAlignment = HORIZONTAL_ALIGN_CENTER
      private val contents = mutableListOf<LayoutElement>()
      fun setHorizontalAlignment(alignment: Int) = apply { horizontalAlignment = alignment }
      fun addContent(content: LayoutElement) = apply { contents += content }
      fun build() = Column(horizontalAlignment, contents.toList())
    }
  }

  class Box(
    val width: DimensionBuilders.ContainerDimension?,
    val height: DimensionBuilders.ContainerDimension?,
    val modifiers: ModifiersBuilders.Modifiers?,
    val contents: List<LayoutElement>,
  ) : LayoutElement {
    class Builder {
      private var width: DimensionBuilders.ContainerDimension? = null
      private var height: DimensionBuilders.ContainerDimension? = null
      private var modifiers: ModifiersBuilders.Modifiers? = null
      private val contents = mutableListOf<LayoutElement>()
      fun setWidth(width: DimensionBuilders.ContainerDimension) = apply { this.width = width }
      fun setHeight(height: DimensionBuilders.ContainerDimension) = apply { this.height = height }
      fun setModifiers(modifiers: ModifiersBuilders.Modifiers) = apply { this.modifiers = modifiers }
      fun addContent(content: LayoutElement) = apply { contents += content }
      fun build() = Box(width, height, modifiers, contents.toList())
    }
  }
}

object ResourceBuilders {
  class Resources(val version: String) {
    class Builder {
      private var version = ""
      fun setVersion(version: String) = apply { this.version = version }
      fun build() = Resources(version)
    }
  }
}

object TimelineBuilders {
  /** A timeline of one entry that always shows [layout]. */
  class Timeline(val layout: LayoutElementBuilders.LayoutElement) {
    companion object {
      @JvmStatic fun fromLayoutElement(layoutElement: LayoutElementBuilders.LayoutElement) = Timeline(layoutElement)
    }
  }
}
