/*
 * Extends Item with an integer id that is set once in the constructor and read through getID.
 */
package su.selritix.app.items;

public class ItemDB extends Item {
    private int id;

    public ItemDB(int id, String title, String image, String url) {
        super(title, image, url);
        this.id = id;
    }

    public int getID() {
        return id;
    }
}
