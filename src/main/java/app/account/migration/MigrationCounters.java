package app.account.migration;

/**
 * The seven counters of a migration's statistics: directories, files, largest file, bytes of the
 * files, bytes of the database, bytes free for files and bytes free for the database.
 */
public class MigrationCounters {

    private final long counter1;
    private final long counter2;
    private final long counter3;
    private final long counter4;
    private final long counter5;
    private final long counter6;
    private final long counter7;

    MigrationCounters(long counter1, long counter2, long counter3, long counter4, long counter5, long counter6,
                      long counter7) {

        this.counter1 = counter1;
        this.counter2 = counter2;
        this.counter3 = counter3;
        this.counter4 = counter4;
        this.counter5 = counter5;
        this.counter6 = counter6;
        this.counter7 = counter7;
    }

    public long getCounter1() {

        return counter1;
    }

    public long getCounter2() {

        return counter2;
    }

    public long getCounter3() {

        return counter3;
    }

    public long getCounter4() {

        return counter4;
    }

    public long getCounter5() {

        return counter5;
    }

    public long getCounter6() {

        return counter6;
    }

    public long getCounter7() {

        return counter7;
    }
}
