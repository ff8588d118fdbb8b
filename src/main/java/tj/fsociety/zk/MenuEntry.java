package tj.fsociety.zk;

public class MenuEntry {
    public int trackId;
    public int sortOrder;
    public int radius;
    public String title;
    public String url;
    public MenuEntry(int trackId, String title, String url, int sortOrder, int radius) {
        this.trackId = trackId;
        this.sortOrder = sortOrder;
        this.radius = radius;
        this.title = title;
        this.url = url;
    }
}
