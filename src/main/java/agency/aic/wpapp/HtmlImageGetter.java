package agency.aic.wpapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.widget.TextView;

/**
 * Gives Html.fromHtml an empty placeholder for each image and loads the picture in the background
 * through ImageLoader; once it arrives it becomes the placeholder's overlay and the TextView's text
 * is set again so the layout makes room for it.
 */
class HtmlImageGetter implements Html.ImageGetter {
    private final TextView textView;
    private final Context context;
    private final ImageLoader imageLoader;

    public HtmlImageGetter(TextView textView, Context context) {
        this.textView = textView;
        this.context = context;
        this.imageLoader = new ImageLoader(context);
    }

    @Override
    public Drawable getDrawable(String source) {
        OverlayBitmapDrawable placeholder = new OverlayBitmapDrawable(context.getResources(), null);
        new ImageGetterTask(placeholder).execute(new String[]{source});
        return placeholder;
    }

    class ImageGetterTask extends AsyncTask {
        private final OverlayBitmapDrawable placeholder;

        ImageGetterTask(OverlayBitmapDrawable placeholder) {
            this.placeholder = placeholder;
        }

        protected Bitmap loadBitmap(String... url) {
            return imageLoader.fetchBitmap(url[0]);
        }

        /**
         * A failed load leaves the placeholder empty, with no size.
         */
        protected void showBitmap(Bitmap bitmap) {
            if (bitmap != null) {
                Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
                int width = drawable.getIntrinsicWidth();
                int height = drawable.getIntrinsicHeight();
                // Pictures wider than the text are scaled down to its width, keeping their ratio.
                int maxWidth = textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
                if (maxWidth > 0 && width > maxWidth) {
                    height = height * maxWidth / width;
                    width = maxWidth;
                }
                drawable.setBounds(0, 0, width, height);
                placeholder.setBounds(0, 0, width, height);
                placeholder.overlay = drawable;

                textView.setText(textView.getText());
                textView.invalidate();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadBitmap((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showBitmap((Bitmap) result);
        }
    }
}
