package io.objectbox.a;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

// Stand-in for ObjectBox's internal CursorFactory (io.objectbox.a.b_2).
public interface b_2<T> {
    Cursor<T> a(Transaction tx, long cursor, BoxStore boxStore);
}
