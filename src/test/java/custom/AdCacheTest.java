/*
 * Exercises the ad cache: which stored ad getNextAd hands out per type, when hasAd holds, how
 * media files and their MD5s are saved and checked, and that ads persist across a new instance.
 * Each test starts from freshApp, which drops the singleton; the ad helper stores an ad and can
 * mark it downloaded by saving three bytes of media under its id.
 */
package custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdCacheTest {
    private AdCache cache;

    @Before
    public void setUp() throws Exception {
        cache = AdCache.getInstance(AppHarness.freshApp());
    }

    private JSONObject ad(int type, String id, int width, int height, boolean downloaded) throws Exception {
        JSONObject ad = new JSONObject().put("ad_id", id).put("width", width).put("height", height).put("media_md5", "m-" + id);
        cache.cacheAd(type, ad);
        if (downloaded) {
            cache.saveMedia(id, new ByteArrayInputStream(new byte[] {1, 2, 3}));
        }
        return ad;
    }

    private String next(int type) {
        JSONObject ad = cache.getNextAd(type);
        return ad == null ? null : ad.optString("ad_id");
    }

    /**
     * Type 0 rotates only over downloaded ads no wider than tall: r1 (720×1280) and r2 (500×500)
     * qualify, wide is landscape and r3 has no media, so the order is r1, r2, then r1 again.
     */
    @Test
    public void rewardedRotatesInOrderOverDownloadedPortraitAds() throws Exception {
        ad(0, "r1", 720, 1280, true);
        ad(0, "wide", 1280, 720, true);
        ad(0, "r2", 500, 500, true);
        ad(0, "r3", 720, 1280, false);

        assertEquals("r1", next(0));
        assertEquals("r2", next(0));
        assertEquals("r1", next(0));
    }

    /**
     * When no type 1 ad is both downloaded and portrait, every stored ad rotates in insertion
     * order, media or not.
     */
    @Test
    public void rewardedFallsBackToAllAdsWhenNoneFits() throws Exception {
        ad(1, "wide", 1280, 720, true);
        ad(1, "not-downloaded", 720, 1280, false);
        assertEquals("wide", next(1));
        assertEquals("not-downloaded", next(1));
    }

    /**
     * Types 2 and 3 ignore orientation but skip ads without media, and give null when none
     * qualify: a1, a3, then a1 again.
     */
    @Test
    public void appOpenAndBannerRotateOnlyOverDownloadedAds() throws Exception {
        assertNull(next(2));
        ad(2, "a1", 720, 1280, true);
        ad(2, "a2", 720, 1280, false);
        ad(2, "a3", 1280, 720, true);
        assertEquals("a1", next(2));
        assertEquals("a3", next(2));
        assertEquals("a1", next(2));

        ad(3, "b1", 640, 100, false);
        assertNull(next(3));
        ad(3, "b2", 640, 100, true);
        assertEquals("b2", next(3));
    }

    @Test
    public void hasAdOnlyWithDownloadedMedia() throws Exception {
        ad(3, "banner", 640, 100, false);
        assertFalse(cache.hasAd(3));
        cache.saveMedia("banner", new ByteArrayInputStream(new byte[] {9}));
        assertTrue(cache.hasAd(3));
        // A type with no ads, including an unused type such as 7, reports false.
        assertFalse(cache.hasAd(0));
        assertFalse(cache.hasAd(7));
    }

    /** Gives one byte, then fails as a dropped connection does. */
    private static InputStream droppedAfterOneByte() {
        return new InputStream() {
            private boolean sent;

            @Override
            public int read() throws IOException {
                if (sent) {
                    throw new IOException("connection reset");
                }
                sent = true;
                return 7;
            }
        };
    }

    /**
     * A stream that fails after one byte leaves no cached media, through either save method.
     */
    @Test
    public void aDownloadThatBreaksOffLeavesNoMediaCached() throws Exception {
        ad(3, "banner", 640, 100, false);
        cache.saveMedia("banner", droppedAfterOneByte());
        assertFalse(cache.hasAd(3));
        cache.saveMediaWithMd5("v1", droppedAfterOneByte(), "abc");
        assertFalse(cache.isMediaCached("v1"));
    }

    @Test
    public void md5MatchesOnlyTheSavedHashOfAnExistingFile() throws Exception {
        assertFalse(cache.isMediaMd5Match("v1", "abc"));
        cache.saveMediaWithMd5("v1", new ByteArrayInputStream(new byte[] {1}), "abc");
        assertTrue(cache.isMediaMd5Match("v1", "abc"));
        assertFalse(cache.isMediaMd5Match("v1", "def"));
        // Deleting the file alone makes the match fail, so the saved hash does not count without
        // the file.
        new File(cache.getCacheDir(), "v1").delete();
        assertFalse(cache.isMediaMd5Match("v1", "abc"));
    }

    /**
     * An id that would resolve outside the cache folder is neither written there nor reported as
     * cached.
     */
    @Test
    public void mediaIdsOutsideTheCacheFolderAreRefused() {
        cache.saveMedia("../escaped", new ByteArrayInputStream(new byte[] {1}));
        assertFalse(new File(cache.getCacheDir().getParentFile(), "escaped").exists());
        assertFalse(cache.isMediaCached("../escaped"));
    }

    /**
     * Re-adding r1 replaces it and moves it behind r2, so rotation starts at r2.
     */
    @Test
    public void sameAdIdReplacesAndMovesToTheEnd() throws Exception {
        ad(0, "r1", 720, 1280, true);
        ad(0, "r2", 720, 1280, true);
        ad(0, "r1", 720, 1280, true);
        assertEquals("r2", next(0));
        assertEquals("r1", next(0));
        assertEquals("r2", next(0));
    }

    /**
     * A second getInstance after freshApp reads the ads back; clearAdsOfType empties one type
     * only, and clearAll also deletes the media files.
     */
    @Test
    public void cachedAdsSurviveARestartUntilCleared() throws Exception {
        ad(0, "r1", 720, 1280, true);
        ad(2, "a1", 720, 1280, true);
        cache = AdCache.getInstance(AppHarness.freshApp());
        assertEquals("r1", next(0));

        cache.clearAdsOfType(0);
        assertFalse(cache.hasAd(0));
        assertTrue(cache.hasAd(2));
        cache.clearAll();
        assertFalse(cache.hasAd(2));
        assertFalse(cache.isMediaCached("a1"));
    }
}
