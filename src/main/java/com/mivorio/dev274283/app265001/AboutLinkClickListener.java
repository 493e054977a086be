package com.mivorio.dev274283.app265001;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;

/**
 * Opens the link that the About blurb names, for the logo and banner of the About dialog.
 */
final class AboutLinkClickListener implements View.OnClickListener {
    private final Context context;

    AboutLinkClickListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(View view) {
        Spanned blurb = Html.fromHtml(this.context.getString(R.string.about_dialog_mivorio_blurb));
        URLSpan[] links = blurb.getSpans(0, blurb.length(), URLSpan.class);
        this.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(links[0].getURL())));
    }
}
