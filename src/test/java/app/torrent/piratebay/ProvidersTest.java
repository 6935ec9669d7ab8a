package app.torrent.piratebay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import tormelin.torrdroid.ListItem;
import tormelin.torrdroid.MyApplication;
import tormelin.torrdroid.SearchService;
import tormelin.torrdroid.SearchServiceTest;
import tormelin.torrdroid.TorrentItem;

@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class ProvidersTest {

    private static List<String> search(SearchService service, char site, String keyword, int type) {
        ListItem watch = new ListItem();
        watch.keyword = keyword;
        watch.fileType = type;
        BaseSearch.SearchOutcome outcome = service.createSite(watch, site).search();
        assertTrue(site + " gave " + outcome, outcome instanceof BaseSearch.ResultList);
        List<String> names = new ArrayList<>();
        for (TorrentItem hit : ((BaseSearch.ResultList) outcome).results) names.add(hit.name);
        return names;
    }

    @Test
    public void eachProviderReturnsTheCatalogueEntriesMatchingTheQuery() throws Exception {
        SearchServiceTest.configure(Map.of("usePirateBay", "false"));
        SearchService service = Robolectric.buildService(SearchService.class).create().get();
        SearchService.restrictedKeywords = null;
        SearchService.safeSearch = true;
        List<String> expected = List.of("Adele Hello 2015 Single", "Adele Hello Live at the BBC 2016");
        for (char site : "1245789ABC".toCharArray()) {
            assertEquals("site " + site, expected, search(service, site, "adele hello", 1));
        }
        // an adult film found by a music search is no music: "no torrents", not the adult message
        ListItem music = new ListItem();
        music.keyword = "big buck bunny parody";
        music.fileType = 1;
        for (char site : "1245789ABC".toCharArray()) {
            BaseSearch.SearchOutcome outcome = service.createSite(music, site).search();
            assertEquals("site " + site, 2, ((BaseSearch.ResultError) outcome).code);
        }
        SearchServiceTest.configure(Map.of("usePirateBay", "true"));
        assertEquals(expected, search(service, '1', "adele hello", 1));
    }
}
