package eu.dorvafen.blutagcontrol;

/**
 * Event that asks for the storage permission, then the certificate download
 */
class StorageRequestEvent {
}
