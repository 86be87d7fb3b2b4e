/*
 * Holds one score level: resource ids for its title, color and image, the highest score it covers,
 * and a points value. InstructionsFragment walks a list of these to pick the first level whose
 * maxScore reaches the best score.
 */
package su.selritix.app.items;

public class Level {
    private int titleID;
    private int colorID;
    private int maxScore;
    private int points;
    private int imageID;

    public Level(int titleID, int colorID, int maxScore, int points, int imageID) {
        this.titleID = titleID;
        this.colorID = colorID;
        this.maxScore = maxScore;
        this.points = points;
        this.imageID = imageID;
    }

    public int getColorID() {
        return colorID;
    }

    public int getPoints() {
        return points;
    }

    public int getMaxScore() {
        return maxScore;
    }

    public int getTitleID() {
        return titleID;
    }

    public int getImageID() {
        return imageID;
    }
}
