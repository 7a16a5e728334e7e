// Stand-in for the host platform: the id generator.
package kd.bos.orm;

import java.util.concurrent.atomic.AtomicLong;

public class ORM {

    /** Ids are 64-bit and above Integer.MAX_VALUE, as the host's are. */
    private static final AtomicLong NEXT_ID = new AtomicLong(Integer.MAX_VALUE + 1000L);

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return NEXT_ID.incrementAndGet();
    }

    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = NEXT_ID.incrementAndGet();
        }
        return ids;
    }
}
