package su.selritix.app.items;

/**
 * One answer of a question: its title, the address of its image and the address of its page.
 */
public class Item {
    private String title;
    private String image;
    private String url;

    /**
     * All three strings are stored as given; none is checked for null or empty.
     */
    public Item(String title, String image, String url) {
        this.title = title;
        this.image = image;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public String getUrl() {
        return url;
    }
}
