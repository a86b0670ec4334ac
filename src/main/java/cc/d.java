/*
 * Plain public fields for one ad position's parsed settings, written by the config parser and read
 * directly by callers.
 */
package cc;

/**
 * One ad position's config, as AdConfigLoader parses it.
 */
public class d {
    /** 1 = enabled, 0 = disabled */
    public int l;
    /** ad_unit_id */
    public String v;
    public String w;
    /** sdk */
    public String c;
    /** cooldown in seconds */
    public int h;
}
