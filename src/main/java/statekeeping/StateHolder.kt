/*
 * Declares an empty state holder class with no fields or behavior.
 */
package statekeeping

class StateHolder
