/*
 * Mutable row model for the reference list: an index into the product tables, a product id,
 * display text, an icon resource and two flags. The constructor sets four fields and clears
 * downloading, so productId stays null and available false until their setters are called.
 */
package net.zennedor.app.scarlettmusician.referencechords;

public class ReferenceItem {
    /**
     * Position in the product tables; it is also the number stored in the saved comma-separated
     * order.
     */
    private int index;
    private String productId;
    private String title;
    private String summary;
    private int iconResId;
    private boolean available;
    private boolean downloading;

    public ReferenceItem(int index, String title, String summary, int iconResId) {
        setIndex(index);
        setTitle(title);
        setSummary(summary);
        setIconResId(iconResId);
        setDownloading(false);
    }

    public int getIconResId() {
        return iconResId;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getSummary() {
        return summary;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }
}
