/*
 * Holds the content of one slide: a logo flag, a title, text and up to two image ids.
 */
package com.selsatia.golive.model;

public class Slide {
    private boolean needShowLogo;
    private String title;
    private int imageId;
    private int bottomImageId;
    private String text;

    public Slide(boolean needShowLogo, String title, int imageId, int bottomImageId, String text) {
        this.needShowLogo = needShowLogo;
        this.title = title;
        this.imageId = imageId;
        this.bottomImageId = bottomImageId;
        this.text = text;
    }

    public boolean isNeedShowLogo() {
        return needShowLogo;
    }

    public String getTitle() {
        return title;
    }

    public boolean isHaveImage() {
        // An id of 0 or below means no image, so 0 gives false. The bottom image follows the same
        // rule.
        return imageId > 0;
    }

    public int getImageId() {
        return imageId;
    }

    public boolean isHaveBottomImage() {
        return bottomImageId > 0;
    }

    public int getBottomImageId() {
        return bottomImageId;
    }

    public String getText() {
        return text;
    }
}
