package eu.dorvafen.blutagcontrol;

/**
 * Marker class that is empty
 */
class EmptyMarker {
}
