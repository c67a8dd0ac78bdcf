/*
 * Holds one discovered camera's detail map together with the elapsed-realtime time it was stored.
 * Equality and hashing both use the two fields, so the same details with a newer time count as a
 * different record.
 */
package app.bridge;

import java.util.LinkedHashMap;

public final class CameraRecord {
    public final LinkedHashMap details;

    public final long seenAt;

    public final boolean equals(Object obj) {
        if(this == obj) return true;

        if( obj instanceof CameraRecord) {
            final CameraRecord it = (CameraRecord) obj;
            if( details.equals(it.details) && seenAt == it.seenAt) return true;
        }
        return false;
    }

    public final int hashCode() {
        // The hash is the details hash times 31 plus the hash of seenAt, and it agrees with
        // equals, which compares the same two fields.
        return Long.hashCode(seenAt) + details.hashCode() * 31;
    }

    public final String toString() {
        return "Camera(details=" + details + ", seenAt=" + seenAt + ")";
    }

    public CameraRecord(LinkedHashMap map, long seenAt) {
        details = map;
        this.seenAt = seenAt;
    }
}
