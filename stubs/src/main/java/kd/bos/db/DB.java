// Stand-in for the host platform's DB utility: hands out new ids from the in-memory store.
package kd.bos.db;

public final class DB {

    private DB() {
    }

    public static long[] genLongIds(String entity, int count) {
        return Store.genLongIds(count);
    }
}
