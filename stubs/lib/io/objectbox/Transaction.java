package io.objectbox;

// Stand-in for ObjectBox's Transaction: the in-memory store serialises work on the BoxStore lock
// instead, so a transaction carries nothing.
public class Transaction {
}
