package jp.solvolin.manga_kit;

/**
 * One campaign of campaign.json: its banner is shown on the complete screen while
 * startTime &lt;= now &lt;= endTime, and a tap opens the tweet dialog prefilled with tweetText.
 */
public class CampaignInfo {
    /** also the banner's file name and content path (at least four characters) */
    public String identifier;
    /** [ms] */
    public long startTime;
    /** [ms] */
    public long endTime;
    /**
     * CampaignParser rejects the whole list when this key is missing, as it does for every field.
     */
    public String caption;
    /** the prefilled tweet text */
    public String tweetText;
}
