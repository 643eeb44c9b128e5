/*
 * Binds a list of post and comment maps to row views. Each item's "sticky" value picks the layout:
 * "nope" gives a comment row, "1" a featured row, and anything else a post row in the compact or
 * full layout chosen by "TYPE_DE_VUE". Preferences supply the theme accent, night mode, the
 * favourites string, read flags and the last seen maxID. Connectivity is checked once, in the
 * constructor. Featured rows reuse palette colours cached by PaletteTask or start one to make
 * them. lastAnimatedPosition makes rows animate once, in order.
 */
package agency.aic.wpapp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.QuoteSpan;
import android.text.style.TypefaceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import appcfeenergiescom.wpapp.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * PostAdapter class: contient le code qui gère la liste des articles
 */
class PostAdapter extends BaseAdapter {

    private final ArrayList<HashMap<String, String>> items;
    /**
     * Static, so each new adapter replaces the inflater that all instances share.
     */
    private static LayoutInflater inflater = null;
    private final ImageLoader imageLoader;
    private final PreferenceStore prefs;
    /**
     * Index of the last row that took part in the entry animation; -1 means none yet.
     */
    public int lastAnimatedPosition = -1;
    /**
     * Must be set before the row at lastAnimatedPosition + 1 is bound, or unboxing it throws
     * NullPointerException.
     */
    public Boolean animateItems;
    /**
     * Stays true unless the constructor finds an active network that is connected or connecting;
     * it is never rechecked.
     */
    private boolean offline = true;

    /**
     * Colours links and quote bars in comment rows.
     */
    private String accentColor = "#0099ff";

    public PostAdapter(Activity activity, ArrayList<HashMap<String, String>> liste) {
        items = liste;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new ImageLoader(activity.getApplicationContext());
        prefs = new PreferenceStore(activity);

        // "premium" reads bare hex from "theme_accent"; the other names map to fixed colours, and
        // any unknown theme falls back to #0099ff.
        switch (prefs.loadString("theme")) {
            case "premium":
                accentColor = "#" + prefs.loadString("theme_accent");
                break;
            default:
                switch (prefs.loadString("theme")) {
                    case "rouge":
                        accentColor = "#8BC34A";
                        break;
                    case "black":
                        accentColor = "#000000";
                        break;
                    case "grisrouge":
                        accentColor = "#ea5758";
                        break;
                    case "redblack":
                        accentColor = "#000000";
                        break;
                    case "vert":
                        accentColor = "#A62A54";
                        break;
                    case "blue":
                        accentColor = "#FF5252";
                        break;
                    case "orangeblue":
                        accentColor = "#536dfe";
                        break;
                    case "blueyellow":
                        accentColor = "#ffeb3b";
                        break;
                    case "lime":
                        accentColor = "#ff4081";
                        break;
                    default:
                        accentColor = "#0099ff";
                        break;
                }
                break;
        }

        ConnectivityManager connMgr = (ConnectivityManager) activity
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnectedOrConnecting())
            offline = false;
    }

    public int getCount() {
        return items.size();
    }

    /**
     * Returns the position itself, not the map, so callers must index items themselves.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // Restarts the sequence when the list shrinks; with lastAnimatedPosition 9 and 5 items, it
        // becomes -1 and row 0 animates next.
        if (lastAnimatedPosition >= getCount()) {
            lastAnimatedPosition = -1;
        }

        // 1 marks a comment row; it decides the favourite, name, text, image and greyscale steps
        // below.
        int isComment = 0;

        // Couleur de fond du titre
        int grisclair = Color.rgb(120, 120, 120);

        // Every item needs a "sticky" value, or equals throws NullPointerException. A new view is
        // inflated on each call and convertView is never reused.
        if (items.get(position).get("sticky").equals("nope")) {
            isComment = 1;
            view = inflater.inflate(R.layout.item_comment, parent, false);
        } else if (!items.get(position).get("sticky").equals("1")) {
            if (prefs.loadInt("TYPE_DE_VUE") == 1) {
                view = inflater.inflate(R.layout.item_compact, parent, false);
                if (prefs.loadInt("NIGHTMODE") == 1) {
                    ImageView excerptIcon = (ImageView) view.findViewById(R.id.imageView);
                    excerptIcon.setColorFilter(Color.WHITE);
                }
            } else {
                view = inflater.inflate(R.layout.item, parent, false);
                if (prefs.loadInt("NIGHTMODE") == 1) {
                    ImageView excerptIcon = (ImageView) view.findViewById(R.id.imageView);
                    excerptIcon.setColorFilter(Color.WHITE);
                }
            }
        } else {
            view = inflater.inflate(R.layout.item_feat, parent, false);
        }

        TextView titre = (TextView) view.findViewById(R.id.titre);
        TextView desc = (TextView) view.findViewById(R.id.texte);
        ImageView miniature = (ImageView) view.findViewById(R.id.image);
        titre.setText(items.get(position).get("titre"));

        ImageView favori = (ImageView) view.findViewById(R.id.favorited);
        if (isComment == 0) {

            // Favoris
            if (prefs.loadString("show_favori").equals("0")) {
                // Hiding the star still leaves it bound and clickable in code.
                favori.setVisibility(View.GONE);
            }

            // FAVORIS is a run of ids each wrapped in '!', such as "!12!!40!"; the wrapping keeps
            // id 1 from matching inside 12.
            if (prefs.loadString("FAVORIS").contains("!" + items.get(position).get("id") + "!")) {
                favori.setImageResource(R.drawable.fav_on);
            } else {
                favori.setImageResource(R.drawable.starr);
            }
            favori.setTag(items.get(position).get("id"));
            favori.setClickable(true);
            // Toggles the id: its token is always removed, then appended again only if it was
            // absent. From "!12!", a click on 40 gives "!12!!40!" and a click on 12 gives "". The
            // icon is then set from the saved value.
            favori.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String idpost = "!" + v.getTag() + "!";
                    String favoris_temp = prefs.loadString("FAVORIS");
                    favoris_temp = favoris_temp.replace(idpost, "");
                    if (!prefs.loadString("FAVORIS").contains(idpost)) {
                        favoris_temp += idpost;
                        prefs.saveString("FAVORIS", favoris_temp);
                    } else {
                        prefs.saveString("FAVORIS", favoris_temp);
                    }
                    if (prefs.loadString("FAVORIS").contains(idpost)) {
                        ((ImageView) v).setImageResource(R.drawable.fav_on);
                    } else {
                        ((ImageView) v).setImageResource(R.drawable.starr);
                    }
                }
            });
        }

        // Name
        if (isComment == 1) {
            // Comment rows show the item's "cat" value in this view.
            TextView name = (TextView) view.findViewById(R.id.cat);
            name.setText(items.get(position).get("cat"));
        }

        // Featured post
        if (items.get(position).get("sticky").equals("1")) {

            // Get current featured colors
            LinearLayout jaime = (LinearLayout) view.findViewById(R.id.jaime);

            // Obtenir les couleurs à partir d'URL
            String URL=items.get(position).get("image");
            // Same derivation as PaletteTask.applyPalette, so the keys read here match the ones it
            // saved.
            String URL_accept_chars=URL.replace("://", "_");
            URL_accept_chars=URL_accept_chars.replace(".", "_");
            URL_accept_chars=URL_accept_chars.replace("/", "_");

            // Palette for featured image
            int palette_back = prefs.loadInt(URL_accept_chars+"back");
            // If either stored value is 1, the colours count as not cached and a PaletteTask is
            // started instead.
            int palette_text= prefs.loadInt(URL_accept_chars+"text");

            // Define featured background color
            if (palette_back!=1 && palette_text!=1) {
                jaime.setBackgroundColor(palette_back);
                titre.setTextColor(palette_text);
                desc.setTextColor(palette_text);
                ImageView excerptIcon = (ImageView) view.findViewById(R.id.imageView);
                excerptIcon.setColorFilter(palette_text);
            } else {
                // The task colours jaime asynchronously, so the row keeps its layout colours until
                // it finishes, and every bind of an uncached featured row starts another task.
                new PaletteTask(prefs, imageLoader, jaime).execute(new String[]{items.get(position).get("image")});
            }
        }

        // Night Mode
        if ((prefs.loadInt("NIGHTMODE") == 1 || items.get(position).get("sticky").equals("1")) && isComment == 0) {
            // The star is tinted white in night mode and on every featured row, but never on
            // comment rows.
            ImageView heart_icon = (ImageView) view.findViewById(R.id.favorited);
            heart_icon.setColorFilter(Color.WHITE);
        }

        // Simple item
        if (isComment == 0) {
            // An empty excerpt also hides the excerpt icon.
            desc.setText(items.get(position).get("texte"));
            if (items.get(position).get("texte").equals(""))
                view.findViewById(R.id.imageView).setVisibility(View.GONE);
        } else {
            // Comments are rendered as HTML, with HtmlTagHandler laying out the lists.
            desc.setText(Html.fromHtml(items.get(position).get("texte"), null, new HtmlTagHandler()));

            // A SpannableString copy allows the quote spans to be removed and replaced.
            Spannable spannable = new SpannableString(desc.getText());
            QuoteSpan[] quotes = spannable.getSpans(0, spannable.length(), QuoteSpan.class);

            for (QuoteSpan q : quotes) {
                int start = spannable.getSpanStart(q);
                int end = spannable.getSpanEnd(q);
                int flags = spannable.getSpanFlags(q);

                int backgroundColor = Color.parseColor("#FFFFFF");
                if (prefs.loadInt("NIGHTMODE") == 1)
                    backgroundColor = Color.parseColor("#000000");

                int lineColor = Color.parseColor(accentColor);

                // Each QuoteSpan becomes a ColoredQuoteSpan with a white or, in night mode, black
                // background and an accent bar, plus a monospace font, all keeping the original
                // start, end and flags.
                spannable.removeSpan(q);
                spannable.setSpan(new ColoredQuoteSpan(backgroundColor, lineColor), start, end, flags);
                // add a monospace font
                spannable.setSpan(new TypefaceSpan("monospace"), start, end, flags);
            }

            desc.setText(spannable);
            // LinkMovementMethod makes the links inside the comment clickable.
            desc.setMovementMethod(LinkMovementMethod.getInstance());
            desc.setLinkTextColor(Color.parseColor(accentColor));
        }

        // Update MaxID
        int max_old = prefs.loadInt("maxID");
        int rowMaxId = 0;
        try {
            // A missing or non-numeric maxID leaves rowMaxId at 0, so the row is never bolded as
            // newer.
            rowMaxId = Integer.parseInt(items.get(position).get("maxID"));
        } catch (NumberFormatException ignored) {
        }

        // nouveau post
        boolean isNew = false;
        // A row whose "read<id>" flag is 0 counts as new. Otherwise the title is bolded when the
        // row's maxID is above the stored one; with a stored value of 120, a row of 125 turns
        // bold.
        if (prefs.loadInt("read" + items.get(position).get("id")) == 0 && isComment == 0) {
            isNew = true;
        } else {
            if (rowMaxId > max_old && isComment == 0) {
                titre.setTypeface(null, Typeface.BOLD);
            }
        }

        // Image
        if (!items.get(position).get("image").equals("") && !items.get(position).get("image").equals(" ")) {
            // Comment rows get a rounded image. An empty or single-space "image" hides the
            // no_image layout.
            if (isComment != 0)
                imageLoader.displayImageRounded(items.get(position).get("image"), miniature);
            else
                imageLoader.displayImage(items.get(position).get("image"), miniature);
        } else {
            RelativeLayout no_image = (RelativeLayout) view.findViewById(R.id.no_image);
            no_image.setVisibility(View.GONE);
        }

        // Greyscale mode
        if (!isNew && offline && isComment == 0) {
            // Offline rows that are not new are greyed out: saturation 0, alpha 0.4 and a grey
            // title, which also overrides a featured row's palette title colour.
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            miniature.setColorFilter(filter);
            miniature.setAlpha(0.4f);
            titre.setTextColor(grisclair);
        }

        int currentPosition = position;

        // Animate items
        if (currentPosition == lastAnimatedPosition + 1) {
            // Only the row right after the last animated one animates, so rows bound again while
            // scrolling back do not. lastAnimatedPosition advances even when animateItems is
            // false.
            if (animateItems) {
                int anim;
                if (currentPosition > lastAnimatedPosition)
                    anim = R.anim.up_from_bottom;
                else
                    anim = R.anim.down_from_top;
                Animation animation = AnimationUtils.loadAnimation(parent.getContext(), anim);
                view.startAnimation(animation);
            }
            lastAnimatedPosition = currentPosition;
        }

        return view;
    }

}
