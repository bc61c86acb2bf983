package res

/** The home-screen widget's layout, views and fallback pictures. */
object WidgetLayouts {
    val helloWords = R.layout.hello_words_widget
}

object WidgetIds {
    val image = R.id.image
    val daysText = R.id.daysText
    val messageText = R.id.messageText
    val container = R.id.container
}

object WidgetDrawables {
    val uncheckedDefault = R.drawable.widget_unchecked_default
    val checkedDefault = R.drawable.widget_checked_default
}
