package cc;

/**
 * Ad config holder filled by AdConfigLoader: one entry per ad position.
 */
public class c_2 {
    /** rewarded */
    public d a;
    /** interstitial */
    public d b;
}
