package su.selritix.app.items;

/**
 * Item plus the id it carries from the database.
 */
public class ItemDB extends Item {
    private int id;

    public ItemDB(int id, String title, String category, String image) {
        super(title, category, image);
        this.id = id;
    }

    public int getID() {
        return id;
    }
}
