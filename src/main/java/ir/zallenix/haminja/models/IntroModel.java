/*
 * Carries the content of one intro page (a title, a subtitle and an int image resource id), with
 * setters returning the same object so a page can be built in one chained expression.
 */
package ir.zallenix.haminja.models;

public class IntroModel {
    String title, subTitle;
    int imageRes;

    public String getTitle() {
        return title;
    }

    public IntroModel setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public IntroModel setSubTitle(String subTitle) {
        this.subTitle = subTitle;
        return this;
    }

    public int getImageRes() {
        return imageRes;
    }

    public IntroModel setImageRes(int imageRes) {
        this.imageRes = imageRes;
        return this;
    }
}
