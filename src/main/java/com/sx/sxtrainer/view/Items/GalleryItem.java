package com.sx.sxtrainer.view.Items;

/**
 * One file or folder shown in the gallery. A folder stands for a slideshow.
 */
public class GalleryItem {

  private String path;
  private String title;
  private boolean directory;

  public GalleryItem(String path, String title, boolean isDirectory) {
    this.path = path;
    this.title = title;
    this.directory = isDirectory;
  }

  public String getPath() {
    return path;
  }

  public String getTitle() {
    return title;
  }

  public boolean isDirectory() {
    return directory;
  }

  public boolean isSlideshow() {
    return directory;
  }

  /**
   * The image is loaded from the item's own path.
   */
  public String getImage() {
    return path;
  }
}
