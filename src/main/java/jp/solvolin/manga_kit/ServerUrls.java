/*
 * Builds the info server's URLs: getBaseUrl joins the two name constants with a dot under plain
 * http, and getFeedUrl appends the feed file name.
 */
package jp.solvolin.manga_kit;

/**
 * 情報サーバーのベースURLを記述したクラスです<br>
 */
public class ServerUrls {
    private final static String DOMAIN_NAME_BASE = "info";
    
    private final static String DOMAIN_NAME_SUFFIX = "example";

    /**
     * RSSフィードを取得する正式なURLです
     */
    public static String getFeedUrl() {
        return getBaseUrl() + "index.rdf";
    }

    public static String getBaseUrl() {
        return "http://" + DOMAIN_NAME_BASE + "." + DOMAIN_NAME_SUFFIX + "/";
    }


}
