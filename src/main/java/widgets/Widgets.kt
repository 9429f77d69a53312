/*
 * Declares an empty view state class with no fields or behavior.
 */
package widgets

class ViewState
