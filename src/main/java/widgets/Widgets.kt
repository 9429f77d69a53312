package widgets

class ViewState

enum class Mode {
  DEFAULT
}
