/*
 * Holds one entry of the other-apps list parsed in the main menu: a display name, a package id and
 * an image path, all set at construction and exposed through getters only.
 */
package net.prirenia.carphotoquiz;

public class OurApp {
    private String name;
    private String applicationId;
    private String imagePath;

    public OurApp(String name, String applicationId, String imagePath) {
        this.name = name;
        this.applicationId = applicationId;
        this.imagePath = imagePath;
    }

    public String getName() {
        return name;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getImagePath() {
        return imagePath;
    }
}
