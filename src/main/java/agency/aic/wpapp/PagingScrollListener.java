/*
 * Loads further pages of posts as a list scrolls near its end, for one of three activities chosen
 * by the constructor. onScroll tracks pages through the adapter's item count. It starts a
 * PageLoadTask that fetches the activity's URL plus the next offset through ApiClient on a
 * background thread. showPage appends each post, as a map of its fields, to the list shared with
 * the adapter, then hides the activity's loading view.
 */
package agency.aic.wpapp;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AbsListView;

import appcfeenergiescom.wpapp.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PagingScrollListener implements AbsListView.OnScrollListener {
    private final ArrayList<HashMap<String, String>> items;
    private final PostAdapter adapter;
    /**
     * Number of pages counted so far; the next request asks for offset pageIndex * 10.
     */
    private int pageIndex = 0;
    private int previousTotalItemCount = 0;
    /**
     * False between seeing the list grow and starting the load for that growth, so each growth
     * starts at most one load.
     */
    private boolean canLoadMore = true;
    private ListActivity listActivity = null;
    private SearchableActivity searchActivity = null;
    private ReadReviewActivity readReviewActivity = null;
    private Activity currentActivity = null;
    /**
     * Set in onScroll before a load starts and used by showPage to hide the loading view.
     */
    private Activity targetActivity = null;

    public PagingScrollListener(ArrayList<HashMap<String, String>> arrayList, PostAdapter postAdapter, ListActivity listActivity) {
        this.items = arrayList;
        this.adapter = postAdapter;
        this.listActivity = listActivity;
    }

    public PagingScrollListener(ArrayList<HashMap<String, String>> arrayList, PostAdapter postAdapter, ReadReviewActivity readReviewActivity) {
        this.items = arrayList;
        this.adapter = postAdapter;
        this.readReviewActivity = readReviewActivity;
    }

    public PagingScrollListener(ArrayList<HashMap<String, String>> arrayList, PostAdapter postAdapter, SearchableActivity searchableActivity) {
        this.items = arrayList;
        this.adapter = postAdapter;
        this.searchActivity = searchableActivity;
    }

    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // A shrinking list, for example after it is refilled, restarts paging from the first page.
        if (totalItemCount < previousTotalItemCount) {
            pageIndex = 0;
            previousTotalItemCount = 0;
            canLoadMore = true;
        }
        if (canLoadMore && totalItemCount > previousTotalItemCount) {
            canLoadMore = false;
            previousTotalItemCount = totalItemCount;
            pageIndex++;
        }
        // A load needs at least 10 items, a count that is a multiple of 10 (a short page ends
        // paging), a growth not yet acted on, and the last item within 5 rows of view. Example:
        // with 10 items, 6 visible and the first at 0, 10 - 6 <= 5 holds, so offset 10 is
        // requested. Once 20 items arrive, offset 20 follows.
        if (totalItemCount > 9 && totalItemCount % 10 == 0 && !canLoadMore && totalItemCount - visibleItemCount <= firstVisibleItem + 5) {
            String url = null;
            if (listActivity != null) {
                url = listActivity.currentUrl;
                targetActivity = listActivity;
            }
            if (searchActivity != null) {
                url = searchActivity.searchUrl;
                targetActivity = searchActivity;
            }
            if (readReviewActivity != null) {
                url = readReviewActivity.requestUrl;
                targetActivity = readReviewActivity;
            }
            // The offset is appended to the URL as plain digits. Each constructor sets exactly one
            // activity, so url and targetActivity come from that one.
            new PageLoadTask().execute(new String[]{url + (pageIndex * 10)});
            // Reset right after starting the load, so further scroll events with the same count
            // start no second load until the count grows.
            canLoadMore = true;
            targetActivity.findViewById(R.id.loading).setVisibility(View.VISIBLE);
        }
    }

    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
    }

    private class PageLoadTask extends AsyncTask<String, Void, JSONObject> {
        protected JSONObject doInBackground(String... urls) {
            return loadPage(urls);
        }

        protected void onPostExecute(JSONObject result) {
            showPage(result);
        }

        /**
         * Runs on the background thread. A null result means a non-200 status or a failed read.
         */
        protected JSONObject loadPage(String... urls) {
            if (listActivity != null) {
                currentActivity = listActivity;
            }
            if (searchActivity != null) {
                currentActivity = searchActivity;
            }
            if (readReviewActivity != null) {
                currentActivity = readReviewActivity;
            }
            return new ApiClient(currentActivity).loadJson(urls[0]);
        }

        /**
         * A null result shows nothing more; the loading view is hidden whatever the result.
         */
        protected void showPage(JSONObject result) {
            if (result != null) {
                try {
                    JSONArray posts = result.getJSONArray("data");
                    int i;
                    for (i = 0; i < posts.length(); i++) {
                        // A missing field in any item throws and skips adding the rest of the
                        // page; the items added so far stay.
                        JSONObject item = posts.getJSONObject(i);
                        String id = item.getString("id");
                        String title = item.getString("titre");
                        String text = item.getString("texte");
                        String image = item.getString("image");
                        String category = item.getString("cat");
                        String sticky = item.getString("sticky");
                        String maxId = item.getString("maxID");
                        // Each post is copied into a map under the same field names the list's
                        // adapter reads.
                        HashMap hashMap = new HashMap();
                        hashMap.put("id", id);
                        hashMap.put("titre", title);
                        hashMap.put("texte", text);
                        hashMap.put("image", image);
                        hashMap.put("cat", category);
                        hashMap.put("sticky", sticky);
                        hashMap.put("maxID", maxId);
                        items.add(hashMap);
                    }
                    // Only a page with at least one item refreshes the adapter.
                    if (i > 0) {
                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // The items read before the bad one are shown.
                    adapter.notifyDataSetChanged();
                }
            }
            targetActivity.findViewById(R.id.loading).setVisibility(View.GONE);
        }
    }
}
