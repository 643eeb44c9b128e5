/*
 * Fetches an image off the UI thread and colours a featured-post container from the image's
 * vibrant swatch. doInBackground hands the first URL to loadBitmap, which keeps it in url.
 * onPostExecute then calls applyPalette on the UI thread. applyPalette also saves both colours
 * under a key derived from that URL, so PostAdapter can reuse them without starting another task.
 */
package agency.aic.wpapp;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v7.graphics.Palette;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import appcfeenergiescom.wpapp.R;

/**
 * Une task qui permet de créer la palette de couleurs
 */
class PaletteTask extends AsyncTask {

    private final PreferenceStore prefs;
    private String url;
    private final ImageLoader imageLoader;
    private final LinearLayout container;

    public PaletteTask(PreferenceStore prefs, ImageLoader imageLoader, LinearLayout container) {
        this.prefs = prefs;
        this.imageLoader = imageLoader;
        this.container = container;
    }

    // Charger le bitmap en arrière-plan.
    protected Bitmap loadBitmap(String... url) {
        // url is written here on the background thread and read later by applyPalette; only the
        // first parameter is used.
        this.url = url[0];
        return imageLoader.fetchBitmap(url[0]);
    }

    protected void applyPalette(Bitmap bitmap) {
        if (bitmap != null) {
            Palette palette = Palette.from(bitmap).generate();
            // With a null bitmap or no vibrant swatch, nothing is coloured or saved, so the row
            // asks for a new task on its next bind.
            if (palette.getVibrantSwatch() != null) {
                container.setBackgroundColor(palette.getVibrantSwatch().getRgb());

                // The container must hold views with the ids imageView, titre and texte.
                ImageView duo_icon = (ImageView) container.findViewById(R.id.imageView);
                duo_icon.setColorFilter(palette.getVibrantSwatch().getTitleTextColor());
                TextView duo_texte = (TextView) container.findViewById(R.id.titre);
                duo_texte.setTextColor(palette.getVibrantSwatch().getTitleTextColor());
                TextView duo_paragraphe = (TextView) container.findViewById(R.id.texte);
                duo_paragraphe.setTextColor(palette.getVibrantSwatch().getTitleTextColor());

                // Replace
                String URL_new = this.url.replace("://", "_");
                URL_new = URL_new.replace(".", "_");
                URL_new = URL_new.replace("/", "_");

                // Sauvegarder les couleurs de l'image mise en avant dans les préférences partagées afin d'éviter de les générer à nouveau
                prefs.saveInt(URL_new+"back", palette.getVibrantSwatch().getRgb());
                prefs.saveInt(URL_new+"text", palette.getVibrantSwatch().getTitleTextColor());

            }
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // params must be a String[]; PostAdapter passes new String[]{url} to execute.
        return loadBitmap((String[])params);
    }

    @Override
    protected void onPostExecute(Object result) {
        // result is null when the fetch failed, which applyPalette handles.
        applyPalette((Bitmap)result);
    }

}
