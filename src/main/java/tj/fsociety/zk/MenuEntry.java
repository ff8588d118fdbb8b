/*
 * Plain value holder for one menu item: an id, title, URL, submenu and icon resource, all public
 * fields filled by the constructor.
 */
package tj.fsociety.zk;

public class MenuEntry {
    public int itemId;
    public int submenu;
    public int icon;
    public String title;
    public String url;
    public MenuEntry(int itemId, String title, String url, int submenu, int icon) {
        this.itemId = itemId;
        this.submenu = submenu;
        this.icon = icon;
        this.title = title;
        this.url = url;
    }
}
