/*
 * Plain immutable index/timestamp pair used as the entries of TimestampList.
 */
package app.account.migration;

class IndexTimestamp {

    final int index;
    final long timestamp;

    IndexTimestamp(int index, long timestamp) {

        this.index = index;
        this.timestamp = timestamp;
    }
}
