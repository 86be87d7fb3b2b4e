/*
 * Holds the answer items for one question and picks one of them at random as the right answer at
 * construction.
 */
package su.selritix.app.items;

import java.util.Random;

public class Question {
    private Item[] items;
    private int rightAnswer;
    private int level;

    public Question(Item[] items, int level) {
        this.items = items;
        this.level = level;
        Random random = new Random();
        // nextInt throws for zero, so items must hold at least one entry.
        this.rightAnswer = random.nextInt(items.length);
    }

    public String getImage(int number) {
        // An index at or past the end returns an empty string here, or null in getItem, instead of
        // throwing.
        if (number < items.length) {
            return items[number].getImage();
        }
        return "";
    }
    public Item getItem(int number) {
        if (number < items.length) {
            return items[number];
        }
        return null;
    }
    public int getrightAnswerPos() {
        // Returns a 1-based position, so index 2 gives 3.
        return rightAnswer + 1;
    }

    public String getTitle() {
        return items[rightAnswer].getTitle();
    }

    public int getLevel() {
        return level;
    }
}
