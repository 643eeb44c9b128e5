/*
 * Runs a toolbar search from the list and checks the results screen it starts: the query as its
 * title, a first page of ten posts that grows once the last row is selected, the title a tapped
 * row sends to the reader, and the no-result text for a query with no match. The search helper
 * enters the site, submits the query through the SearchView and starts the ACTION_SEARCH intent
 * itself. The shadow of the search service gives the SearchView the searchable info it needs to
 * build that intent.
 */
package agency.aic.wpapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import appcfeenergiescom.wpapp.R;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The toolbar search: its results, their further pages and the post a tap opens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SearchTest.ShadowSearchService.class)
public class SearchTest extends SiteTest {

    @Test
    public void theToolbarSearchShowsTheMatchingPostsPagesOnAndOpensATappedPost() throws Exception {
        SearchableActivity results = search("le");
        ListView list = results.findViewById(R.id.main_content);

        assertEquals("le", StartFlowTest.bar(results).getTitle());
        // The first page holds ten titles; selecting the last one, position 9, makes the list
        // fetch the next page, which the wait then expects.
        assertEquals(10, StartFlowTest.titles(results).size());
        list.setSelection(9);
        assertTrue(Phone.waitFor(() -> list.getAdapter().getCount() > 10));
        list.performItemClick(null, 1, 1);
        Intent post = Phone.nextStarted();
        assertEquals(ReadPostActivity.class.getName(), post.getComponent().getClassName());
        // The reader intent carries the tapped row's title, row 1 here, in its preloadTitre extra.
        assertEquals(StartFlowTest.titles(results).get(1), post.getStringExtra("preloadTitre"));
    }

    @Test
    public void aQueryWithNoMatchShowsTheNoResultText() throws Exception {
        SearchableActivity results = search("zzzz");

        // The no-result text shows only once the search has answered, hence the wait; the list is
        // hidden by then.
        assertTrue(Phone.waitFor(() -> results.findViewById(R.id.noresult).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, results.findViewById(R.id.main_content).getVisibility());
    }

    /** Types the query into the list's toolbar search and submits it, then opens what the system starts. */
    private SearchableActivity search(String query) throws Exception {
        ListActivity home = (ListActivity) Phone.firstRun(site);
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        SearchView view = (SearchView) toolbar.getMenu().findItem(R.id.search).getActionView();
        // Expands the view first, so setQuery with submit set to true sends the search.
        view.setIconified(false);
        view.setQuery(query, true);
        // The submit starts an ACTION_SEARCH intent, which the helper then starts itself.
        Intent search = Phone.nextStarted();
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        return (SearchableActivity) Phone.start(search);
    }

    /** The phone's search service: it reads an activity's searchable meta-data, as Android's does. */
    @Implements(SearchManager.class)
    public static class ShadowSearchService {
        @Implementation
        protected SearchableInfo getSearchableInfo(ComponentName component) throws Exception {
            // Reads the component's activity info with its meta-data and builds the searchable
            // info from it, with user id 0.
            return SearchableInfo.getActivityMetaData(RuntimeEnvironment.getApplication(),
                    RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(component, PackageManager.GET_META_DATA), 0);
        }
    }
}
