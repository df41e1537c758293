/*
 * Builds download URLs for one content package from its ID. The constructor checks the ID and
 * derives basePath once. Each instance getter then joins a fixed prefix, that path and a file
 * name. The campaign and newest-list URLs are static constants and need no instance.
 */
package jp.solvolin.manga_kit;

/** コンテンツパッケージのURLを組み立てる
 *
 */
public class ContentUrls {
    private String contentId;
    private String basePath;
    private static final String CAMPAIGN_JSON = "http://contents.shop-host.example/campaign.json";
    private static final String SHOP_NEWEST_JSON = "http://contents.shop-host.example/shop_newest.json";

    /**
     * A null ID, or one shorter than four characters, throws a bare RuntimeException, because
     * basePath needs the first four characters.
     */
    public ContentUrls(String contentId) {
        if (contentId == null) {
            throw new RuntimeException();
        }
        if (contentId.length() < 4) {
            throw new RuntimeException();
        }
        this.contentId = contentId;

        // Each of the first four characters becomes its own directory level before the full ID, so
        // "abcd12" gives "/a/b/c/d/abcd12".
        basePath = "/"
            + this.contentId.substring(0, 1)
            + "/"
            + this.contentId.substring(1, 2)
            + "/"
            + this.contentId.substring(2, 3)
            + "/"
            + this.contentId.substring(3, 4)
            + "/"
            + contentId;
    }

    public static String getShopNewestUrl() {
        return SHOP_NEWEST_JSON;
    }

    public static String getCampaignUrl() {
        return CAMPAIGN_JSON;
    }

    public String getIconUrl() {
        return "http://contents.shop-host.example/images/shop/icon" + basePath + "/icon-180.png";
    }

    public String getBannerUrl() {
        return "http://contents.shop-host.example/images/campaign" + basePath + "/banner-600.png";
    }

    public String getSampleUrl(String filename) {
        String sampleFilename = toSampleFileName(filename);
        return "http://contents.shop-host.example/images/shop/sample/image" + basePath + "/" + sampleFilename;
    }

    public String getPackageUrl() {
        return "http://contents.shop-host.example/resources/package" + basePath + "/package.zip";
    }

    /**
     * Inserts "-128" before the last dot, so "p01.jpg" becomes "p01-128.jpg"; a name with no dot
     * makes substring throw StringIndexOutOfBoundsException.
     */
    private String toSampleFileName(String filename) {
        int pos = filename.lastIndexOf(".");
        return filename.substring(0, pos) + "-128" + filename.substring(pos, filename.length());
    }
}
