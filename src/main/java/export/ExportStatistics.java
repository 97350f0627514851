package export;

/**
 * What an export scan found: the number of messages, and the number and bytes of the images,
 * videos, files and audio recordings.
 */
public class ExportStatistics {

    public long messageCount;
    public long imageCount;
    public long imageSize;
    public long videoCount;
    public long videoSize;
    public long fileCount;
    public long fileSize;
    public long audioCount;
    public long audioSize;
}
